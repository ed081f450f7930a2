package kd.swc.hpdi.business.cloudcolla;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Ids of the collaboration-rule tree nodes. An id holds, separated by "|": the level (L1 activity,
 * L2 operate object, L3 field or group, L4 field in a group), the type (01 activity, 02 operate
 * object, 03 execution parameter, 04 object field, 05 key-field group, 06 other-field group), the
 * activity id, the trigger id, the entity number, the field number and the must-input flag. For
 * example "L3|04|1001|2001|hsas_salaryfile|org|true".
 */
public class CollaRuleNodeIdHelper {

    private static final CollaRuleNodeIdHelper INSTANCE = new CollaRuleNodeIdHelper();

    private static final String SEPARATOR = "|";

    private static final int LEVEL = 0;

    private static final int TYPE = 1;

    private static final int ACTION = 2;

    private static final int OPERATE = 3;

    private static final int ENTITY = 4;

    private static final int FIELD = 5;

    private static final int MUST_INPUT = 6;

    private CollaRuleNodeIdHelper() {
    }

    public static CollaRuleNodeIdHelper getInstance() {
        return INSTANCE;
    }

    public String genActionNodeId(Long actionId) {
        return gen("L1", "01", actionId, null, null, null, null);
    }

    public String genOperateObjectNodeId(Long actionId, Long operateId, String entityNumber) {
        return gen("L2", "02", actionId, operateId, entityNumber, null, null);
    }

    public String genKeyFieldNodeId(Long actionId, Long operateId, String entityNumber) {
        return gen("L3", "05", actionId, operateId, entityNumber, null, null);
    }

    public String genNormalFieldNodeId(Long actionId, Long operateId, String entityNumber) {
        return gen("L3", "06", actionId, operateId, entityNumber, null, null);
    }

    public String genExeParamNodeId(Long actionId, Long operateId, String entityNumber, String fieldNumber,
            boolean isMustInput) {
        return gen("L3", "03", actionId, operateId, entityNumber, fieldNumber, isMustInput);
    }

    public String genObjectFieldNodeId(String level, Long actionId, Long operateId, String entityNumber,
            String fieldNumber, boolean isMustInput) {
        return gen(level, "04", actionId, operateId, entityNumber, fieldNumber, isMustInput);
    }

    /**
     * The same id at another level; empty when the id is not a node id.
     */
    public Optional<String> reGen(String nodeId, String level) {
        String[] parts = split(nodeId);
        if (parts == null) {
            return Optional.empty();
        }
        parts[LEVEL] = level;
        return Optional.of(String.join(SEPARATOR, parts));
    }

    public Optional<String> parseActionId(String nodeId) {
        return part(nodeId, ACTION);
    }

    public Optional<String> parseOperateId(String nodeId) {
        return part(nodeId, OPERATE);
    }

    public Optional<String> parseEntityNumber(String nodeId) {
        return part(nodeId, ENTITY);
    }

    public Optional<String> parseFieldNumber(String nodeId) {
        return part(nodeId, FIELD);
    }

    public Optional<String> parseIsMustInput(String nodeId) {
        return part(nodeId, MUST_INPUT);
    }

    public Optional<String> parseType(String nodeId) {
        return part(nodeId, TYPE);
    }

    /**
     * The parts of an id under the keys level, type, actionId, operateId, entityNumber,
     * fieldNumber and isMustInput; parts the id lacks are left out.
     */
    public Map<String, Object> parseNodeId(String nodeId) {
        Map<String, Object> result = new HashMap<>(8);
        String[] keys = {"level", "type", "actionId", "operateId", "entityNumber", "fieldNumber", "isMustInput"};
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            part(nodeId, i).ifPresent(value -> result.put(key, value));
        }
        return result;
    }

    /**
     * Whether the node is a field: an execution parameter or an object field.
     */
    public boolean isField(String nodeId) {
        String type = parseType(nodeId).orElse("");
        return "03".equals(type) || "04".equals(type);
    }

    private String gen(String level, String type, Long actionId, Long operateId, String entityNumber,
            String fieldNumber, Boolean isMustInput) {
        return String.join(SEPARATOR, level, type, text(actionId), text(operateId), text(entityNumber),
                text(fieldNumber), text(isMustInput));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String[] split(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        String[] parts = nodeId.split("\\|", -1);
        return parts.length == MUST_INPUT + 1 ? parts : null;
    }

    private static Optional<String> part(String nodeId, int index) {
        String[] parts = split(nodeId);
        if (parts == null || parts[index].isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(parts[index]);
    }
}
