// Stand-in for the Quartz scheduler service: keeps the cron jobs posted to console/quartz/saveOrUpdate.action and deletes them on console/quartz/deletTasks.action.
package scheduler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.drools.core.time.impl.CronExpression;

/**
 * Quartz调度服务替身。启动：java scheduler.SchedulerStandIn 9081；测试中：SchedulerStandIn.start(port) / stop()。
 * GET / 列出保存的任务（含下次运行时间）
 */
public class SchedulerStandIn {

    private final HttpServer server;
    /** 任务ID -> 任务 */
    final Map<String, JSONObject> jobs = new LinkedHashMap<>();

    private SchedulerStandIn(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public static SchedulerStandIn start(int port) throws Exception {
        SchedulerStandIn standIn = new SchedulerStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9081;
        start(port);
        System.out.println("[scheduler] Quartz scheduler stand-in on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange ex) {
        JSONObject body = new JSONObject(true);
        try {
            String path = ex.getRequestURI().getPath();
            List<String[]> params = params(ex);
            if (path.endsWith("/console/quartz/saveOrUpdate.action")) {
                JSONObject job = new JSONObject(true);
                for (String[] kv : params) {
                    job.put(kv[0], kv[1]);
                }
                String cron = job.getString("cronExpression");
                if (cron == null || !CronExpression.isValidExpression(cron)) {
                    body.put("state", false);
                    body.put("msg", "cronExpression不正确：" + cron);
                } else {
                    String jobId = job.getString("jobId");
                    if (jobId == null || jobId.isEmpty() || !jobs.containsKey(jobId)) {
                        jobId = jobId == null || jobId.isEmpty() ? "job:" + UUID.randomUUID() : jobId;
                        job.put("jobId", jobId);
                    }
                    job.put("nextFireTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new CronExpression(cron).getNextValidTimeAfter(new Date())));
                    jobs.put(jobId, job);
                    body.put("state", true);
                    body.put("msg", jobId);
                }
            } else if (path.endsWith("/console/quartz/deletTasks.action")) {
                List<String> deleted = new ArrayList<>();
                for (String[] kv : params) {
                    if ("jobsId[]".equals(kv[0]) && jobs.remove(kv[1]) != null) {
                        deleted.add(kv[1]);
                    }
                }
                body.put("success", true);
                body.put("msg", "已删除" + deleted.size() + "个任务");
                body.put("jobsId", deleted);
            } else if ("GET".equals(ex.getRequestMethod()) && "/".equals(path)) {
                body.put("jobs", new JSONArray(new ArrayList<>(jobs.values())));
            } else {
                body.put("state", false);
                body.put("msg", "没有这个地址：" + path);
                reply(ex, 404, body);
                return;
            }
        } catch (Exception e) {
            body.put("state", false);
            body.put("success", false);
            body.put("msg", String.valueOf(e));
        }
        reply(ex, 200, body);
    }

    private static List<String[]> params(HttpExchange ex) throws Exception {
        List<String[]> list = new ArrayList<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String text : new String[]{ex.getRequestURI().getRawQuery(), body}) {
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    String[] kv = pair.split("=", 2);
                    list.add(new String[]{URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""});
                }
            }
        }
        return list;
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) {
        try {
            byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.err.println("[scheduler] 发送回复失败：" + e);
        }
    }
}
