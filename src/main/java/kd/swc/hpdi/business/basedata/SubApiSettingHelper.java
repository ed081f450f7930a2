package kd.swc.hpdi.business.basedata;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hpdi.common.entity.ApiXmlData;
import kd.swc.hpdi.common.entity.ApiXmlParam;

/**
 * Subscription API settings (已订阅API参数配置) helper: the APIs of a message subscriber and the
 * description XML of an API.
 */
public class SubApiSettingHelper {

    private static final SubApiSettingHelper INSTANCE = new SubApiSettingHelper();

    private SubApiSettingHelper() {
    }

    public static SubApiSettingHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The APIs the subscriber (by number) calls, in its row order: maps with "id" (the
     * hrcs_apideploy id as a String), "number" and "name". Empty for an unknown subscriber.
     */
    public List<Map<String, Object>> getAPIInfoByMsgSubNo(String msgSubscriberNumber) {
        List<Map<String, Object>> apis = new ArrayList<>(10);
        DynamicObject subscriber = BusinessDataServiceHelper.loadSingle("hrcs_msgsubscriber", "id,number,entryentity",
                new QFilter[]{new QFilter("number", "=", msgSubscriberNumber)});
        if (subscriber == null) {
            return apis;
        }
        for (DynamicObject row : subscriber.getDynamicObjectCollection("entryentity")) {
            DynamicObject api = row.getDynamicObject("apideploy");
            if (api == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", String.valueOf(api.getLong("id")));
            info.put("number", api.getString("number"));
            info.put("name", api.getString("name"));
            apis.add(info);
        }
        return apis;
    }

    /**
     * Reads an API description: each {@code <param>} under {@code <outputs>} gives an output
     * parameter from its attributes key, name, type and entity (the entity the field belongs to).
     */
    public ApiXmlData parse(String xml) {
        ApiXmlData data = new ApiXmlData();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList outputs = root.getElementsByTagName("outputs");
            if (outputs.getLength() == 0) {
                return data;
            }
            NodeList params = ((Element) outputs.item(0)).getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++) {
                Element param = (Element) params.item(i);
                ApiXmlParam p = new ApiXmlParam();
                p.setKey(param.getAttribute("key"));
                p.setName(param.getAttribute("name"));
                p.setType(param.getAttribute("type"));
                p.setQueryFieldRelEntity(param.getAttribute("entity"));
                data.getOutputParams().add(p);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(ResManager.loadKDString("接口描述无法解析：{0}", "SubApiSettingHelper_0",
                    "swc-hpdi-business", e.getMessage()), e);
        }
        return data;
    }
}
