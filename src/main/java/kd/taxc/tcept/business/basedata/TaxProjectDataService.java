/*
 * Reads single columns of a tax project, or the project ids of several orgs, from
 * bastax_taxproject. Every single-project read goes through queryProject, which skips the query
 * for a null or 0 id.
 */
package kd.taxc.tcept.business.basedata;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcept.business.draft.IncomeDraftService;

/**
 * Reads the tax projects (bastax_taxproject) of the outside base data.
 */
public class TaxProjectDataService {

    private static final String BASTAX_TAXPROJECT = "bastax_taxproject";

    /**
     * 项目的税务业态分类："0"、"1"、"2"，项目为空或不存在时为null
     */
    public static String queryProjectSwqsytfl(Long projectId) {
        // Only swqsytfl is selected. A blank value is turned into null, just as a missing project
        // is.
        DynamicObject project = queryProject(projectId, "swqsytfl");
        if (project == null || StringUtil.isBlank(project.getString("swqsytfl"))) {
            return null;
        }
        return project.getString("swqsytfl");
    }

    /**
     * 组织下第一个可用项目，没有时为null
     */
    public static Long queryFirstProjectByOrg(Long orgId) {
        // The choice of the project is left to IncomeDraftService.
        return new IncomeDraftService().getDefaultProject(orgId);
    }

    /**
     * 项目的适用增值税税率，未设置时为0
     */
    public static BigDecimal queryProjectSyslzsl(Long projectId) {
        DynamicObject project = queryProject(projectId, "syslzsl");
        // A null or 0 id, or an unknown project, gives zero.
        return project == null ? BigDecimal.ZERO : project.getBigDecimal("syslzsl");
    }

    /**
     * 组织下的项目id
     */
    public static List<Long> queryProjectByOrg(List<Long> orgIds) {
        // Matches projects whose taxorg is in the list and keeps only their ids, in query order.
        return QueryServiceHelper.query(BASTAX_TAXPROJECT, "id", new QFilter("taxorg", QCP.in, orgIds).toArray())
                .stream().map(a -> a.getLong("id")).collect(Collectors.toList());
    }

    private static DynamicObject queryProject(Long projectId, String selectFields) {
        if (projectId == null || projectId == 0L) {
            return null;
        }
        // Each caller passes just the column it reads.
        return QueryServiceHelper.queryOne(BASTAX_TAXPROJECT, selectFields, new QFilter("id", QCP.equals, projectId).toArray());
    }
}
