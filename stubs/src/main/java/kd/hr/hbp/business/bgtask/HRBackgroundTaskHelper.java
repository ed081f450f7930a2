// Stand-in for the neighbouring module kd.hr.hbp: the task centre. A task type is joined to its task class and
// click class by the resource bgtask/<type>.json ({"task": class, "click": class}); a new task runs at once on a
// worker thread of this process. The centre keeps each task's status, percentage and progress page.
package kd.hr.hbp.business.bgtask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("hr-bgtask", 2);
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private int count;

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** A task of the centre. */
    public static class Task {
        private final String id;
        private final String type;
        private final String name;
        private volatile String status = "RUNNING";
        private volatile int progress;
        private volatile String message;
        private volatile boolean inBackground;
        private final Map<String, String> progressPageIds = new LinkedHashMap<>();

        Task(String id, String type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public boolean isEnd() {
            return !"RUNNING".equals(status);
        }

        @Override
        public String toString() {
            return "task " + name + " (" + type + "): " + status + " " + progress + "%" + (message == null || message.isEmpty() ? "" : " " + message);
        }
    }

    /** Creates a task of the type and starts it; returns its id. */
    public synchronized String createBaskgroundTask(String taskType, String name, boolean showInCenter, String rootPageId,
            String pageId, Map<String, Object> params) {
        String id = "task" + (++count) + "-" + System.nanoTime();
        Task task = new Task(id, taskType, name);
        tasks.put(id, task);
        CommonBizTask work = (CommonBizTask) newInstance(typeConfig(taskType).getString("task"));
        work.setTaskId(id);
        RequestContext ctx = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.copyAndSet(ctx);
            try {
                work.execute(RequestContext.get(), params);
                if (!task.isEnd()) {
                    task.status = "COMPLETED";
                }
            } catch (RuntimeException e) {
                task.status = "FAILED";
                task.message = String.valueOf(e);
            } finally {
                RequestContext.set(null);
            }
        });
        return id;
    }

    public void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> params) {
        Task task = getTask(taskId);
        if (task != null) {
            task.progress = progress;
        }
    }

    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> params) {
        Task task = getTask(taskId);
        if (task != null) {
            task.status = status;
            task.message = desc;
        }
    }

    /** The task goes (back) to the background list of the task centre. */
    public void showBaskgroundTask(String taskId) {
        Task task = getTask(taskId);
        if (task != null) {
            task.inBackground = true;
        }
    }

    public void setProgressPageId(IFormView mainView, String taskId, String pageId) {
        Task task = getTask(taskId);
        if (task != null) {
            task.progressPageIds.put(mainView.getPageId(), pageId);
        }
    }

    public String getProgressPageId(IFormView mainView, String taskId) {
        Task task = getTask(taskId);
        return task == null ? null : task.progressPageIds.get(mainView.getPageId());
    }

    public void removeProgressPageId(IFormView mainView, String taskId) {
        Task task = getTask(taskId);
        if (task != null) {
            task.progressPageIds.remove(mainView.getPageId());
        }
    }

    public synchronized Task getTask(String taskId) {
        return taskId == null ? null : tasks.get(taskId);
    }

    public synchronized List<Task> getTasks() {
        return new ArrayList<>(tasks.values());
    }

    /** The configuration of a task type: its task and click classes. */
    public static JSONObject typeConfig(String taskType) {
        try (InputStream in = HRBackgroundTaskHelper.class.getClassLoader().getResourceAsStream("bgtask/" + taskType + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No background task type " + taskType);
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create " + className, e);
        }
    }
}
