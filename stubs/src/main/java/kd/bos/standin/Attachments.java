// Stand-in host: files the user exchanges with forms, and background work. It records downloads, plays uploads
// (the file is stored in the file service and the control's upload listeners get its URL), waits for background
// tasks and ticks progress bars, and reads and writes xlsx files in a scratch folder of the file service
// (scratch/<name>). Runner steps: upload KEY NAME|last | wait [SECONDS] | task [ID] |
// xlsx show NAME|last | xlsx fill NAME key=value... (the first fill of NAME in a run starts from a copy of the last
// download) | xlsx new NAME a,b,c [x,y,z...] (one word a row)
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public final class Attachments {
    private static volatile String lastDownload;
    private static final Set<String> FILLED = new HashSet<>();

    private Attachments() {
    }

    public static void downloaded(String url) {
        lastDownload = url;
    }

    public static String getLastDownload() {
        return lastDownload;
    }

    /** The local file of a file service URL. */
    public static Path file(String url) {
        return FileServiceFactory.getAttachmentFileService().file(url);
    }

    /** A file of the scratch folder, or the last downloaded file for "last". */
    public static Path scratch(String name) {
        return "last".equals(name) ? file(lastDownload) : file("/scratch/" + name);
    }

    /** Stores the file in the file service and fires the upload listeners of the control with its URL. */
    public static String upload(IFormView view, String key, Path local) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String url;
        try (InputStream in = Files.newInputStream(local)) {
            url = service.upload(new FileItem(local.getFileName().toString(),
                    "/standin/upload/" + UUID.randomUUID() + "/" + local.getFileName(), in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Image control = view.getControl(key);
        control.upload(url);
        Host.get().runPending();
        return url;
    }

    /** Waits until the background work has ended, then ticks the progress bars until they stop. */
    public static boolean awaitAll(long millis) {
        long end = System.currentTimeMillis() + millis;
        boolean idle = false;
        for (int i = 0; i < 20; i++) {
            idle = ThreadPools.awaitIdle(Math.max(0L, end - System.currentTimeMillis()));
            if (!ProgressBar.tickAll()) {
                break;
            }
        }
        return idle;
    }

    /** The rows of every sheet: each cell as its text, "" for a blank one. */
    public static List<List<String>> rows(Path xlsx, int sheetIndex) {
        try (InputStream in = Files.newInputStream(xlsx); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            DataFormatter f = new DataFormatter();
            List<List<String>> rows = new ArrayList<>();
            Sheet sheet = wb.getSheetAt(sheetIndex);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                List<String> cells = new ArrayList<>();
                Row row = sheet.getRow(r);
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "" : f.formatCellValue(cell));
                }
                rows.add(cells);
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Appends a row to the first sheet: each value in the column whose key (row 2) is given. */
    public static void fill(Path xlsx, String... keyValues) {
        try (InputStream in = Files.newInputStream(xlsx); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            XSSFSheet sheet = wb.getSheetAt(0);
            Row keys = sheet.getRow(2);
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            for (String kv : keyValues) {
                int eq = kv.indexOf('=');
                for (Cell c : keys) {
                    if (c.getStringCellValue().equals(kv.substring(0, eq))) {
                        row.createCell(c.getColumnIndex()).setCellValue(kv.substring(eq + 1));
                    }
                }
            }
            write(wb, xlsx);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new workbook of one sheet holding the rows given. */
    public static void create(Path xlsx, List<List<String>> rows) {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet("Sheet1");
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    row.createCell(c).setCellValue(rows.get(r).get(c));
                }
            }
            write(wb, xlsx);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(XSSFWorkbook wb, Path xlsx) throws IOException {
        Files.createDirectories(xlsx.toAbsolutePath().getParent());
        Path temp = Files.createTempFile("standin", ".xlsx");
        try (OutputStream out = Files.newOutputStream(temp)) {
            wb.write(out);
        }
        Files.move(temp, xlsx, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The runner's steps upload, wait, task and xlsx. */
    static void play(Runner runner, String[] w) {
        switch (w[0]) {
            case "upload":
                runner.print("uploaded " + upload(runner.top(), w[1], scratch(w[2])));
                break;
            case "wait":
                Set<String> ended = new HashSet<>();
                for (HRBackgroundTaskHelper.Task t : HRBackgroundTaskHelper.getInstance().getTasks()) {
                    if (t.isEnd()) {
                        ended.add(t.getId());
                    }
                }
                boolean idle = awaitAll(w.length > 1 ? Long.parseLong(w[1]) * 1000L : 120000L);
                for (HRBackgroundTaskHelper.Task t : HRBackgroundTaskHelper.getInstance().getTasks()) {
                    if (!ended.contains(t.getId())) {
                        runner.print(t.toString());
                    }
                }
                runner.print(idle ? "background work ended" : "background work still running");
                break;
            case "task":
                List<HRBackgroundTaskHelper.Task> tasks = HRBackgroundTaskHelper.getInstance().getTasks();
                HRBackgroundTaskHelper.Task task = w.length > 1 ? HRBackgroundTaskHelper.getInstance().getTask(w[1])
                        : tasks.get(tasks.size() - 1);
                AbstractBizTaskClick click;
                try {
                    click = (AbstractBizTaskClick) Class.forName(HRBackgroundTaskHelper.typeConfig(task.getType())
                            .getString("click")).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                click.click(task.getId(), runner.top());
                break;
            default:
                xlsx(runner, w);
        }
    }

    private static void xlsx(Runner runner, String[] w) {
        Path path = scratch(w[2]);
        switch (w[1]) {
            case "show":
                runner.print("file " + path.getFileName());
                List<List<String>> rows = rows(path, 0);
                for (int r = 0; r < rows.size(); r++) {
                    runner.print("  row " + r + ": " + String.join(" | ", rows.get(r)));
                }
                break;
            case "fill":
                if (FILLED.add(w[2])) {
                    try {
                        Files.createDirectories(path.getParent());
                        Files.copy(file(lastDownload), path, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                fill(path, java.util.Arrays.copyOfRange(w, 3, w.length));
                runner.print("filled " + w[2]);
                break;
            case "new":
                List<List<String>> one = new ArrayList<>();
                for (int i = 3; i < w.length; i++) {
                    one.add(java.util.Arrays.asList(w[i].split(",", -1)));
                }
                create(path, one);
                runner.print("created " + w[2]);
                break;
            default:
                throw new IllegalArgumentException("Unknown xlsx step " + w[1]);
        }
    }
}
