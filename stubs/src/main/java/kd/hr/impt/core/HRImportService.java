// Stand-in for the neighbouring module kd.hr.impt: the HR import run from a list. It reads an Excel sheet whose
// first row holds field keys ("number", "createorg", "entryentity.biztype"...): a row with a value in the first
// column starts a bill, every row with entry values adds an entry row; base data are given by number. The list's
// HRImportPlugin plug-ins see the bills as JSON (beforeValidate), then as objects (beforeCallOperation); the bills
// without errors are saved.
package kd.hr.impt.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Values;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

/**
 * Runs the import in one pass. It reads the sheet into bill JSON, lets the list's HRImportPlugin
 * plug-ins change that JSON, and then converts each bill into a new object of the entity. Any bill
 * whose base data number or combo value does not resolve is left out, and its sheet row is
 * reported 1-based in the closing message. The remaining objects go to the plug-ins again and are
 * saved directly through SaveServiceHelper.
 */
public class HRImportService {
    private HRImportService() {
    }

    /** Imports the file into the entity of the list; returns the ids of the saved bills. */
    private static List<Object> importFile(IFormView listView, List<IFormPlugin> plugins, String entityId, Path file)
            throws IOException {
        List<ImportBillData> bills = read(entityId, file);
        List<HRImportPlugin> importPlugins = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (p instanceof HRImportPlugin) {
                importPlugins.add((HRImportPlugin) p);
            }
        }
        BeforeValidateEventArgs validateArgs = new BeforeValidateEventArgs(bills);
        importPlugins.forEach(p -> p.beforeValidate(validateArgs));
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        List<DynamicObject> objs = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (ImportBillData bill : bills) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityId);
            List<String> billErrors = new ArrayList<>();
            fill(obj, type, bill.getData().getJSONObject(entityId), billErrors);
            if (billErrors.isEmpty()) {
                objs.add(obj);
            } else {
                errors.add(String.format("第%d行：%s", bill.getStartIndex() + 1, String.join("；", billErrors)));
            }
        }
        DynamicObject[] toSave = objs.toArray(new DynamicObject[0]);
        BeforeCallOperationEventArgs opArgs = new BeforeCallOperationEventArgs(toSave);
        importPlugins.forEach(p -> p.beforeCallOperation(opArgs));
        List<Object> ids = new ArrayList<>();
        if (toSave.length > 0) {
            SaveServiceHelper.save(toSave);
            for (DynamicObject saved : toSave) {
                ids.add(saved.getPkValue());
            }
        }
        listView.showMessage(String.format("引入完成：成功%d条，失败%d条。", toSave.length, errors.size())
                + (errors.isEmpty() ? "" : " " + String.join(" ", errors)));
        return ids;
    }

    /** The list's import (runner step `import FILE`): the list form's plug-ins take part, the file is read into its entity. */
    public static List<Object> importList(kd.bos.mvc.list.ListView listView, Path file) {
        try {
            List<Object> ids = importFile(listView, listView.getPlugins(), listView.getBillFormId(), file);
            listView.refresh();
            return ids;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static List<ImportBillData> read(String entityId, Path file) throws IOException {
        List<ImportBillData> bills = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(file); Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            Row header = sheet.getRow(0);
            List<String> keys = new ArrayList<>();
            for (Cell c : header) {
                keys.add(formatter.formatCellValue(c).trim());
            }
            JSONObject current = null;
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                String first = formatter.formatCellValue(row.getCell(0)).trim();
                if (!first.isEmpty()) {
                    current = new JSONObject(true);
                    JSONObject data = new JSONObject(true);
                    data.put(entityId, current);
                    bills.add(new ImportBillData(entityId, data, r));
                }
                if (current == null) {
                    continue;
                }
                JSONObject entryRow = null;
                for (int c = 0; c < keys.size(); c++) {
                    String text = formatter.formatCellValue(row.getCell(c)).trim();
                    String key = keys.get(c);
                    if (text.isEmpty() || key.isEmpty()) {
                        continue;
                    }
                    int dot = key.indexOf('.');
                    if (dot < 0) {
                        put(current, entityId, key, text);
                        continue;
                    }
                    String entry = key.substring(0, dot);
                    if (entryRow == null) {
                        entryRow = new JSONObject(true);
                        JSONArray rows = current.getJSONArray(entry);
                        if (rows == null) {
                            rows = new JSONArray();
                            current.put(entry, rows);
                        }
                        rows.add(entryRow);
                    }
                    put(entryRow, entityId, key.substring(dot + 1), text);
                }
            }
        }
        return bills;
    }

    /** A cell value into the bill JSON: base data by number, the rest as text. */
    private static void put(JSONObject target, String entityId, String key, String text) {
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entityId).findProperty(key);
        if (p instanceof BasedataProp) {
            JSONObject ref = new JSONObject();
            ref.put("number", text);
            target.put(key, ref);
        } else {
            target.put(key, text);
        }
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, JSONObject json, List<String> errors) {
        if (json == null) {
            return;
        }
        if (obj.containsProperty("status") && (obj.get("status") == null || "".equals(obj.get("status")))) {
            obj.set("status", "A");
        }
        if (obj.containsProperty("enable") && (obj.get("enable") == null || "".equals(obj.get("enable")))) {
            obj.set("enable", "1");
        }
        List<String> keys = new ArrayList<>(json.keySet());
        // an item-class field after the type field that names its entity
        keys.sort(java.util.Comparator.comparing(k -> type.getProperty(k) instanceof ItemClassProp));
        for (String key : keys) {
            IDataEntityProperty p = type.getProperty(key);
            Object v = json.get(key);
            if (p == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray items = (JSONArray) v;
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject row = rows.addNew();
                    row.set("seq", i + 1);
                    fill(row, ((EntryProp) p).getItemType(), items.getJSONObject(i), errors);
                }
            } else if (p instanceof BasedataProp) {
                String number = ((JSONObject) v).getString("number");
                DynamicObject ref = BusinessDataServiceHelper.loadSingle(Values.entityOf((BasedataProp) p, obj), "id",
                        new QFilter[]{new QFilter("number", "=", number)});
                if (ref == null) {
                    errors.add(String.format("“%s”的值“%s”不存在", caption(p), number));
                } else {
                    obj.set(key, ref.getPkValue());
                }
            } else if (p instanceof ComboProp) {
                String value = comboValue((ComboProp) p, v == null ? null : v.toString());
                if (value == null) {
                    errors.add(String.format("“%s”的值“%s”不在可选项中", caption(p), v));
                } else {
                    obj.set(key, value);
                }
            } else if (!(p instanceof MulBasedataProp)) {
                obj.set(key, v);
            }
        }
    }

    private static String comboValue(ComboProp p, String text) {
        if (text == null) {
            return null;
        }
        for (ValueMapItem item : p.getComboItems()) {
            if (text.equals(item.getValue()) || (item.getName() != null && text.equals(item.getName().getLocaleValue()))) {
                return item.getValue();
            }
        }
        return p.getComboItems().isEmpty() ? text : null;
    }

    private static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
    }
}
