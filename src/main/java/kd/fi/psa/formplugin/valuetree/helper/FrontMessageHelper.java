/*
 * Hands one or more front-end requests to a custom control by setting its data to a single-entry
 * map keyed "request".
 */
package kd.fi.psa.formplugin.valuetree.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.fi.psa.business.diagnosis.index.front.FrontEventRequest;

public class FrontMessageHelper {

    public static void sendRequestToFront(CustomControl customControl, FrontEventRequest... frontEventRequests) {
        Map<String, Object> returnData = new LinkedHashMap<>(1);
        returnData.put("request", frontEventRequests);
        customControl.setData(returnData);
    }

}
