// Stand-in for the host platform's deployment data: reads the JSON files of a folder in every classpath root.
package kd.bos.dataentity.resource;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class ClasspathJson {

    /** The *.json files of folder (e.g. "metadata") in every classpath directory, by file name. */
    public static List<JSONObject> readAll(String folder) {
        List<JSONObject> result = new ArrayList<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(folder);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".json"));
                if (files == null) {
                    continue;
                }
                Arrays.sort(files);
                for (File file : files) {
                    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    try {
                        result.add(JSON.parseObject(text));
                    } catch (RuntimeException e) {
                        throw new IllegalStateException("bad JSON in " + file, e);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** The items of one part ("operations", "services", "appStarters") of every registry/*.json file. */
    public static List<Object> registry(String part) {
        List<Object> items = new ArrayList<>();
        for (JSONObject file : readAll("registry")) {
            JSONArray list = file.getJSONArray(part);
            if (list != null) {
                items.addAll(list);
            }
        }
        return items;
    }
}
