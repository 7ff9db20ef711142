package kd.fi.psa.formplugin.fas;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.fi.psa.Launcher;

/**
 * System SYS01 whose model m01 holds C01's revenue 150 in January and 70 in February, and its index REV
 * (营业收入额) summing the amount by org and period.
 */
public final class RevenueIndexFixture {
    private RevenueIndexFixture() {
    }

    public static void create() throws Exception {
        Launcher.system("SYS01");
        File rows = File.createTempFile("rows", ".csv");
        Files.write(rows.toPath(), "period,org,gl_account,amount,importbatch\n202601,C01,6001,100,B1\n202601,C01,6001,50,B1\n202602,C01,6001,70,B1\n"
            .getBytes(StandardCharsets.UTF_8));
        Launcher.run("focus psa_dimension", "item _toolbar_ bd_asstacttype", "pick 3", "focus psa_anasystemconfig", "click module_setting",
            "focus psa_analysismodel", "op new", "item dim_advcontool add_dim", "pick 0,1,2", "set necessity_dim 2 2",
            "item measure_advcontool add_measure", "pick 0", "set number m01", "set name M", "op save", "op createtable", "set number M01",
            "click btnok", "set number m01_d", "click btnok", "set number m01", "click btnok", "import psa_m01_d " + rows.getPath(),
            "list psa_fasindex", "op new", "set number REV", "set name 营业收入额", "set system SYS01", "set model m01", "set aggregate SUM",
            "set aggregateobject A", "f7 aggmeasure", "pick 0", "f7 aggdimension", "pick 0,1", "op save");
    }
}
