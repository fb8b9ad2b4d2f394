// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/** Loads entity types from classpath metadata/<key>.json. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /**
     * Entity types here come only from classpath metadata/<key>.json files and are never evicted
     * from the static map, unlike the platform, which reads its deployed form metadata.
     */
    public static MainEntityType getDataEntityType(String entityKey) {
        MainEntityType type = CACHE.get(entityKey);
        if (type == null) {
            type = new MainEntityType(JSON.parseObject(read(entityKey), Feature.OrderedField));
            CACHE.put(entityKey, type);
        }
        return type;
    }

    private static String read(String entityKey) {
        String path = "metadata/" + entityKey + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + entityKey + " (" + path + ")");
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
