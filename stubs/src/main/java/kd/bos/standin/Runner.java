// Stand-in host: the runner. It plays a script, one user step a line, and prints after each step what the forms
// showed and what changed. Steps (see DESIGN.md): data FILE | lang LANG | open FORMID [list] [pk=ID] [key=value...]
// | set FIELD VALUE [ROW] | click KEY | item BAR KEY | op OPERATION | confirm yes|no | close | show
// | import FILE (a list's HR import) | rows ENTRY ROW... (select entry rows) | tab TAB PAGE | tree TREE NODEID-or-TEXT | search KEY TEXT | rule CONTROL JSON (a rule-engine control's value)
// | row ENTRY ROW (a row click) | page ENTRY PAGE (an entry pager click) | cell ENTRY FIELD ROW (a cell hyperlink).
// Other steps are added by the parts of the host that handle them (Runner.addStep).
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;

public final class Runner {
    private static final Map<String, BiConsumer<Runner, String[]>> STEPS = new HashMap<>();

    static {
        Lists.install();
    }
    private Path base = Paths.get(".");
    private final List<String> out = new ArrayList<>();

    /** Adds a step the runner understands; it gets the runner and the words of the line. */
    public static void addStep(String name, BiConsumer<Runner, String[]> step) {
        STEPS.put(name, step);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner SCRIPT");
            System.exit(2);
        }
        Path script = Paths.get(args[0]);
        Runner runner = new Runner();
        runner.base = script.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            System.out.println("> " + l);
            for (String o : runner.step(l)) {
                System.out.println("  " + o);
            }
        }
        System.exit(0);
    }

    /** Plays one step and returns what the forms showed and what changed. */
    public List<String> step(String line) {
        out.clear();
        String[] w = line.trim().split("\\s+");
        try {
            play(w);
            // the client call backs the step asked for come back after it
            Host.get().runPending();
        } catch (KDException e) {
            out.add("error: " + e.getMessage());
        } catch (RuntimeException e) {
            out.add("failed: " + e);
        }
        List<String> lines = Host.get().takeJournal();
        lines.addAll(out);
        return lines;
    }

    public FormView top() {
        FormView v = Host.get().top();
        if (v == null) {
            throw new IllegalStateException("No form is open");
        }
        return v;
    }

    public Path file(String name) {
        return base.resolve(name);
    }

    public void print(String line) {
        out.add(line);
    }

    private void play(String[] w) throws RuntimeException {
        switch (w[0]) {
            case "data":
                try {
                    Store.get().loadFile(file(w[1]));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
                out.add("loaded " + w[1]);
                break;
            case "lang":
                RequestContext.get().setLang(Lang.from(w[1]));
                out.add("language " + RequestContext.get().getLang());
                break;
            case "open":
                open(w);
                break;
            case "set":
                set(w);
                break;
            case "click":
                top().getControl(w[1]).click();
                break;
            case "item":
                top().getControl(w[1]).itemClick(w[2], w.length > 3 ? w[3] : w[2]);
                break;
            case "op":
                top().invokeOperation(w[1]);
                break;
            case "confirm":
                Host.get().answer("yes".equalsIgnoreCase(w[1]) || "ok".equalsIgnoreCase(w[1]) ? MessageBoxResult.Yes : MessageBoxResult.Cancel);
                break;
            case "close":
                top().close();
                break;
            case "show":
                out.addAll(show(top()));
                break;
            case "focus":
                FormView focused = null;
                for (FormView fv : Host.get().views()) {
                    focused = fv.getMeta().getNumber().equals(w[1]) ? fv : focused;
                }
                if (focused == null) {
                    throw new IllegalArgumentException("Form " + w[1] + " is not open");
                }
                Host.get().focus(focused);
                break;
            case "upload":
            case "wait":
            case "task":
            case "xlsx":
                Attachments.play(this, w);
                break;
            case "tab":
                ((kd.bos.form.container.Tab) top().getControl(w[1])).select(w[2]);
                break;
            case "tree":
                ((kd.bos.form.control.TreeView) top().getControl(w[1])).click(String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                break;
            case "search":
                ((kd.bos.form.control.Search) top().getControl(w[1])).enter(String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                break;
            case "rows":
                ((kd.bos.form.control.AbstractGrid) top().getControl(w[1]))
                        .selectRows(Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray());
                break;
            case "rule":
                ((kd.bos.ext.hr.ruleengine.controls.RuleControl) top().getControl(w[1]))
                        .setValueAndUpdateControl(String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                break;
            case "row":
                // row ENTRY ROW: click a row of an entry grid
                ((kd.bos.form.control.EntryGrid) top().getControl(w[1])).rowClick(Integer.parseInt(w[2]));
                break;
            case "page":
                // page ENTRY PAGE: go to a page of an entry grid with its pager
                ((kd.bos.form.control.EntryGrid) top().getControl(w[1])).gotoPage(Integer.parseInt(w[2]));
                break;
            case "cell":
                // cell ENTRY FIELD ROW: click the hyperlink of an entry grid cell
                ((kd.bos.form.control.EntryGrid) top().getControl(w[1])).hyperLinkClick(w[2], Integer.parseInt(w[3]));
                break;
            case "import":
                // import FILE: the HR import of the top list from a scratch xlsx (kd.hr.impt)
                kd.hr.impt.core.HRImportService.importList((kd.bos.mvc.list.ListView) top(), Attachments.scratch(w[1]));
                break;
            case "opvar":
                // opvar OPERATION NAME=VALUE...: an operation run with variables in its option, as code runs it
                kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
                for (String s : Arrays.copyOfRange(w, 2, w.length)) {
                    option.setVariableValue(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
                }
                top().invokeOperation(w[1], option);
                break;
            default:
                BiConsumer<Runner, String[]> step = STEPS.get(w[0]);
                if (step == null) {
                    throw new IllegalArgumentException("Unknown step " + w[0]);
                }
                step.accept(this, w);
        }
    }

    /** The key=value words of a step from the given one on. */
    public static Map<String, String> params(String[] w, int from) {
        Map<String, String> params = new HashMap<>();
        for (String s : Arrays.copyOfRange(w, from, w.length)) {
            int eq = s.indexOf('=');
            params.put(s.substring(0, eq), s.substring(eq + 1));
        }
        return params;
    }

    private void open(String[] w) {
        if (w.length > 2 && "list".equals(w[2])) {
            STEPS.get("open-list").accept(this, w);
            return;
        }
        Map<String, String> params = params(w, 2);
        FormShowParameter p;
        String pk = params.remove("pk");
        if (pk != null || !"dynamic".equals(Meta.form(w[1]).getKind())) {
            BillShowParameter b = new BillShowParameter();
            b.setPkId(pk == null ? null : Long.valueOf(pk));
            b.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
            p = b;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(w[1]);
        p.getCustomParams().putAll(params);
        Host.get().open(p);
    }

    private void set(String[] w) {
        FormView v = top();
        int row = w.length > 3 ? Integer.parseInt(w[3]) : -2;
        Object value = "null".equals(w[2]) ? null : w[2];
        if (row == -2) {
            v.getModel().setValue(w[1], value);
        } else {
            // as a user's cell edit, the row becomes its entry's current row first
            IDataEntityProperty property = v.getModel().getProperty(w[1]);
            if (property != null) {
                v.getModel().setEntryCurrentRowIndex(property.getParent().getName(), row);
            }
            v.getModel().setValue(w[1], value, row);
        }
    }

    /** What a form shows: its status, header values, entry rows and control states. */
    public static List<String> show(FormView v) {
        List<String> lines = new ArrayList<>();
        lines.add("form " + v.getMeta().getNumber() + " status " + v.getStatus());
        if (v instanceof kd.bos.mvc.list.ListView) {
            lines.addAll(((kd.bos.mvc.list.ListView) v).showRows());
        }
        DynamicObject data = v.getModel() == null ? null : v.getModel().getDataEntity();
        if (data != null) {
            StringBuilder header = new StringBuilder("values:");
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp) {
                    continue;
                }
                String t = Host.text(data.get(p));
                if (!t.isEmpty() && !p.getName().endsWith("_id")) {
                    header.append(' ').append(p.getName()).append('=').append(t);
                }
            }
            lines.add(header.toString());
            for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
                if (p instanceof EntryProp) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                    lines.add("entry " + p.getName() + ": " + rows.size() + " rows");
                    for (int i = 0; i < rows.size(); i++) {
                        StringBuilder r = new StringBuilder("  row " + i + ":");
                        for (IDataEntityProperty f : rows.get(i).getDynamicObjectType().getProperties()) {
                            String t = f instanceof EntryProp ? "" : Host.text(rows.get(i).get(f));
                            if (!t.isEmpty() && !f.getName().endsWith("_id") && !"seq".equals(f.getName())) {
                                r.append(' ').append(f.getName()).append('=').append(t);
                            }
                        }
                        lines.add(r.toString());
                    }
                }
            }
        }
        for (Map.Entry<String, Map<String, Object>> s : v.getStates().entrySet()) {
            lines.add("control " + s.getKey() + " " + s.getValue());
        }
        return lines;
    }
}
