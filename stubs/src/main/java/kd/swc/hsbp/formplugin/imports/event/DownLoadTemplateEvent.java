// Stand-in for the neighbouring module kd.swc.hsbp: a template is about to be written (with its workbook) or was written.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class DownLoadTemplateEvent extends EventObject {
    private transient SXSSFWorkbook wb;

    public DownLoadTemplateEvent(Object source) {
        super(source);
    }

    public DownLoadTemplateEvent(Object source, SXSSFWorkbook wb) {
        super(source);
        this.wb = wb;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }
}
