/* Stand-in for the host platform: a custom front-end control. The data the page sends it is printed as JSON,
 * as the control would receive it. */
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        String json = JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat);
        host.Runtime.print("  " + key + ".setData " + json);
    }
}
