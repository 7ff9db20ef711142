/*
 * Tests the psa_taskmanagement list and form: marking tasks as failed, and the fetch count and
 * AlgoX job link shown for fetch tasks. setUp saves three tasks, T0 to T2, all of type 1, with
 * execstatus 0, 1 and 2. statuses() reads the status of each stored row in store order for the
 * asserts.
 */
package kd.fi.psa.formplugin.bservice.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.Launcher;

public class TaskManagementTest {

    @Before
    public void setUp() throws Exception {
        Launcher.start();
        String[] statuses = {"0", "1", "2"};
        for (int i = 0; i < statuses.length; i++) {
            Launcher.run("open psa_taskmanagement", "set number T" + i, "set tasktype 1", "set execstatus " + statuses[i], "op save");
        }
    }

    /**
     * Lists execstatus for each stored task, for example [0, 1, 2] right after setUp.
     */
    private List<String> statuses() {
        List<String> list = new ArrayList<>();
        for (DynamicObject task : Store.rows("psa_taskmanagement")) {
            list.add(task.getString("execstatus"));
        }
        return list;
    }

    @Test
    public void marksPendingAndRunningTasksFailedAfterAConfirmOnly() {
        // The first selection includes row 2, whose status is 2, so it only gives a tip. Rows 0
        // and 1, with status 0 and 1, reach the confirm for two tasks.
        String out = Launcher.run("list psa_taskmanagement", "select 0,2", "op mark_failed", "select 0,1", "op mark_failed");
        assertTrue(out, out.contains("3 rows") && out.contains("tip: 只能将执行状态为【待执行】和【执行中】的任务标记为执行失败。"));
        assertTrue(out, out.contains("confirm: 系统将选中的2条任务的状态标记为执行失败"));
        // Answering no must leave every status as it was.
        Launcher.run("answer no");
        assertEquals("[0, 1, 2]", statuses().toString());
        // Answering yes sets both selected tasks to 3 and refreshes the list, while T2 keeps
        // status 2.
        out = Launcher.run("op mark_failed", "answer yes");
        assertTrue(out, out.contains("list psa_taskmanagement refreshed: 3 rows"));
        assertEquals("[3, 3, 2]", statuses().toString());
    }

    @Test
    public void showsFetchCountForFetchTasksAndOpensTheirAlgoXJob() throws Exception {
        // The id of the first stored task, T0.
        Object id = Store.rows("psa_taskmanagement").get(0).getPkValue();
        // Adds a subtask with algo id J1 and follows its link before any job J1 exists, then
        // clears tasktype. Reopening the task shows the cleared-detail tip and hides fetchcount.
        String out = Launcher.run("open psa_taskmanagement " + id, "entry add entryentity", "set subtaskalgoid J1 0", "link taskname 0",
            "set tasktype", "op save", "open psa_taskmanagement " + id);
        assertTrue(out, out.contains("tip: 该任务的详情信息已被清除。") && out.endsWith("hidden: [fetchcount]"));
        // Stores a cbs_algox_jobinst row for job J1 so that the link can find it.
        Store.save(Store.fromJson(host.Meta.require("cbs_algox_jobinst").type, com.alibaba.fastjson.JSON.parseObject("{\"jobid\": \"J1\"}")));
        // Once tasktype is 1 again, fetchcount shows 0 and the link opens the job monitor page for
        // J1.
        out = Launcher.run("set tasktype 1", "op save", "open psa_taskmanagement " + id, "link taskname 0");
        assertTrue(out, out.contains("fetchcount=0") && !out.contains("hidden: [fetchcount]") && out.contains("open url: algox/monitor/job.html?jobId=J1"));
    }
}
