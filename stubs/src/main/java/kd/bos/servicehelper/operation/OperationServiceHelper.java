// Stand-in for the host platform, written from this project's calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Runs an operation of an entity as the metadata "operations" declare it: the operation plug-ins'
 * events, the validators, then the write of its type (save, delete, submit, unsubmit, audit, unaudit;
 * other types write nothing), all in one transaction.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entityKey, DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        OperationResult result = new OperationResult();
        try (TXHandle tx = TX.required()) {
            try {
                run(opKey, operationType(type, opKey), type, dataEntities, result);
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    /** The type of an operation in the metadata; an undeclared key is its own type. */
    public static String operationType(MainEntityType type, String opKey) {
        JSONObject op = operation(type, opKey);
        return op == null || op.getString("type") == null ? opKey : op.getString("type");
    }

    public static JSONObject operation(MainEntityType type, String opKey) {
        // The operations are read from an "operations" object in the entity's metadata here, where
        // the platform takes them from the operations configured on the form in its designer.
        JSONObject ops = type.getMeta().getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    private static void run(String opKey, String opType, MainEntityType type, DynamicObject[] objs, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONObject op = operation(type, opKey);
        JSONArray names = op == null ? null : op.getJSONArray("plugins");
        if (names != null) {
            for (Object name : names) {
                plugins.add((AbstractOperationServicePlugIn) newInstance((String) name));
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            extended[i] = new ExtendedDataEntity(objs[i]);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.initialize(opKey, extended);
            v.validate();
            for (String message : v.getFatalErrors()) {
                result.addError(message);
            }
        }
        if (!result.isSuccess()) {
            return;
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(new BeforeOperationArgs());
        }
        // New objects get their ids before the transaction events, so plug-ins can link to them.
        if ("save".equals(opType)) {
            for (DynamicObject o : objs) {
                if (o.getLong("id") == 0L) {
                    o.set("id", DataStore.nextId());
                }
                // A new bill without a number is numbered by the entity's code rule.
                if (type.getProperty("billno") != null && StringUtils.isEmpty(o.getString("billno"))) {
                    o.set("billno", CodeRuleServiceHelper.getNumber(type.getName(), o, null));
                }
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, objs));
        }
        write(opType, type, objs);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(new EndOperationTransactionArgs(opKey, objs));
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs());
        }
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].containsProperty("billno")) {
                result.getBillNos().put(String.valueOf(i), objs[i].getString("billno"));
            }
        }
    }

    private static void write(String opType, MainEntityType type, DynamicObject[] objs) {
        String status = null;
        switch (opType) {
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "audit":
                status = "C";
                break;
            case "delete":
                List<Long> ids = new ArrayList<>();
                for (DynamicObject o : objs) {
                    ids.add(o.getLong("id"));
                }
                DeleteServiceHelper.delete(type.getName(), new QFilter[]{new QFilter("id", "in", ids)});
                return;
            default:
                return;
        }
        if (status != null) {
            String field = type.getProperty("billstatus") != null ? "billstatus" : "status";
            for (DynamicObject o : objs) {
                o.set(field, status);
            }
        }
        SaveServiceHelper.save(objs);
    }

    /** Creates a plug-in named in the metadata (also the form plug-ins of a view). */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className, e);
        }
    }
}
