/*
 * Makes sure a summary table has no duplicate rows left for a filtered set of dimension groups,
 * and reports whether that was confirmed. call first runs a duplicate check, and if none are found
 * it succeeds without touching the table. Otherwise it runs one "optimize table … final" and then
 * re-checks up to five times, 1.5 s apart. Any exception is logged and reported as failure, so
 * callers only ever read the Result flag.
 */
package kd.fi.psa.formplugin.system.dataquery;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.qfilter.QFilterHelper;
import kd.fi.psa.common.base.qfilter.SqlBuilder;

/**
 * 对汇总表执行 optimize final，并等待重复的汇总数据合并完成。
 */
public class OptimizeCKSummaryTableTask implements Callable<OptimizeCKSummaryTableTask.Result> {

    private static final Log logger = LogFactory.getLog(OptimizeCKSummaryTableTask.class);

    private final String summaryTableNum;
    private final DBRoute dbRoute;
    private final QFilter queryQFilter;
    private final List<String> groupDimFields;

    public OptimizeCKSummaryTableTask(
            String summaryTableNum,
            QFilter queryQFilter,
            List<String> groupDimFields) {
        this.summaryTableNum = summaryTableNum;
        MainEntityType summaryTableEntityType = EntityMetadataCache.getDataEntityType(summaryTableNum);
        // The route is resolved once from the entity metadata, so the checks and the optimize
        // statement all go to the same database.
        this.dbRoute = DBRoute.of(summaryTableEntityType.getDBRouteKey());
        this.queryQFilter = queryQFilter;
        this.groupDimFields = groupDimFields;
    }

    @Override
    public Result call()  {

        try {
            boolean dataMerged = checkCKSummaryDataMerged();
            if (dataMerged) {
                return new Result(true);
            }
            optimizeTable();
            // After one optimize, the loop checks at most five more times, waiting about 7.5 s in
            // total before giving up.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(1500L);
                dataMerged = checkCKSummaryDataMerged();
                if (dataMerged) {
                    return new Result(true);
                }
            }
        } catch (Exception e) {
            logger.error("optimize table error", e);
        }
        return new Result(false);
    }

    private boolean checkCKSummaryDataMerged() {
        String filterSql = QFilterHelper.toSql(queryQFilter);
        // Physical names are built by prefixing: fields become "f"+field and the table becomes
        // "t_"+number; for example ["org","period"] gives "forg,fperiod".
        String groupSql = groupDimFields.stream().map(field -> "f" + field).collect(Collectors.joining(","));
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Returns one row per filtered dimension group that still has more than one record, so an
        // empty result means the data is merged.
        sqlBuilder.append("select 1 from " + "t_" + summaryTableNum)
                .append("where").append(filterSql)
                .append("group by " + groupSql)
                .append("having count(1) > 1");
        try(DataSet dataSet = DB.queryDataSet("checkCKSummaryMerged", this.dbRoute, sqlBuilder.toSql())) {
            if (!dataSet.hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * optimize table final
     */
    private void optimizeTable() {
        // The dialect marker sends the statement to the database as written; FINAL forces the
        // merge instead of leaving it to background processing.
        DB.execute(this.dbRoute, "/*dialect*/ optimize table " + "t_" + summaryTableNum + " final");
    }

    public final static class Result {
        private boolean success;

        public Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
