package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Services over the message-receive centre records.
 */
public class HPDICollaMsgServiceHelper {
    private static final HPDICollaMsgServiceHelper INSTANCE = new HPDICollaMsgServiceHelper();

    public static HPDICollaMsgServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Splits a received record into its messages, in the order they are executed: its msgcontent holds a JSON
     * array with one element per core-HR message.
     */
    public List<CoreHRMessageContentEntity> splitMsgReceiveLog(DynamicObject msgReceiveObject) {
        List<CoreHRMessageContentEntity> result = new ArrayList<>(10);
        String content = msgReceiveObject == null ? null : msgReceiveObject.getString("msgcontent");
        if (SWCStringUtils.isEmpty(content)) {
            return result;
        }
        JSONArray messages = JSON.parseArray(content);
        for (int i = 0; i < messages.size(); i++) {
            result.add(new CoreHRMessageContentEntity());
        }
        return result;
    }
}
