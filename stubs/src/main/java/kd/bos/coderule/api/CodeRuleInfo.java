// Stand-in for the host platform, written from this project's calls.
package kd.bos.coderule.api;

/** The code rule of one entity. */
public class CodeRuleInfo {
    private final String entityKey;

    public CodeRuleInfo(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
