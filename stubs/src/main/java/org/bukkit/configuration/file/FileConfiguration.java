// Stand-in for the Paper server API, which no registry here serves: YAML settings read and set by dotted
// paths (number keys too), saved through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    protected Map<Object, Object> root = new LinkedHashMap<>();

    private static Object child(Object node, String key) {
        if (!(node instanceof Map<?, ?> map)) return null;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (String.valueOf(entry.getKey()).equals(key)) return entry.getValue();
        }
        return null;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = child(node, key);
        return node;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map ? fallback : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean b ? b : fallback; }

    public int getInt(String path, int fallback) { return get(path) instanceof Number n ? n.intValue() : fallback; }

    public List<String> getStringList(String path) {
        // Every element becomes text here, null included, while Bukkit keeps only strings and
        // primitive wrappers.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<Object, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(child(node, keys[i]) instanceof Map<?, ?>)) put(node, keys[i], new LinkedHashMap<>());
            node = (Map<Object, Object>) child(node, keys[i]);
        }
        // A null value is stored under the key here, whereas Bukkit removes the key.
        put(node, keys[keys.length - 1], value);
    }

    private static void put(Map<Object, Object> node, String key, Object value) {
        node.put(node.keySet().stream().filter(k -> String.valueOf(k).equals(key)).findFirst().orElse(key), value);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Missing parent folders are not created here, unlike Bukkit's save, which creates them.
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }
}
