package com.melleria.sdk.plug;

import com.melleria.config.ConfigService;
import com.mtl.framework.base.GsonUtil;
import com.mtl.framework.callback.OptCallBack;
import com.mtl.framework.log.MLog;
import com.mtl.framework.plug.Plug;
import com.mtl.framework.plug.annotation.APlug;
import com.mtl.framework.plug.annotation.APlugFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's account functions, called without a plug name.
 */
@APlug
public class OverseaAccountPlugin extends Plug {

    @APlugFunc
    public String getMedia() {
        return ConfigService.getService().getGameInfo().getMedia();
    }

    /**
     * Hands the event on as a DATA-REPORT record, which DataReportExporter delivers to the plug
     * named (or, for "all", to every event plug).
     */
    @APlugFunc
    public void reportEvent(OptCallBack<Object> callBack, String plugName, String eventKey, String eventValue) {
        Map<String, String> event = new HashMap<>();
        event.put("plugName", plugName);
        event.put("eventKey", eventKey);
        event.put("eventValue", eventValue);
        MLog.d("DATA-REPORT", GsonUtil.toJson(event));
        callBack.onComplete(plugName);
    }
}
