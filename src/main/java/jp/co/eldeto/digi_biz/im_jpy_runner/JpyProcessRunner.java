/*
 * Runs inside the child JVM that PythonUtil starts: it reads a serialized request from a temp
 * file, runs its Python code in embedded Python through jpy, and writes the results back to the
 * same file. Before the user code runs, it defines helper objects from optional modules under src/
 * and a getPyParameter function that returns the request variables. After the code runs,
 * attributes of the Python main module are read back and converted by their declared types. The
 * request file is always written back in the finally block, whether the result map or the caught
 * exception is set, so the parent has something to read.
 */
package jp.co.eldeto.digi_biz.im_jpy_runner;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.jpy.PyLib;
import org.jpy.PyModule;
import org.jpy.PyObject;

public class JpyProcessRunner {

    /**
     * The steps are ordered because each piece of Python code runs in the same main namespace. The
     * imports, the helper objects and getPyParameter must exist before pythonCode runs, and the
     * attributes can only be read after it has run.
     */
    public static void execScript(String path, String pythonCode, HashMap<String, String> variables, HashMap<String, SerializeObject.AttributeType> attributes, HashMap<String, String> context, String tempFileName) throws Exception {
        SerializeObject serializeObject = new SerializeObject();
        serializeObject.setPythonCode(pythonCode);
        serializeObject.setVariables(variables);
        serializeObject.setAttributes(attributes);
        try {
            // Diagnostics are turned off before Python starts, and again before it stops in the
            // finally block.
            PyLib.Diag.setFlags(PyLib.Diag.F_OFF);
            PyLib.startPython();
            serializeObject.setPythonVersion(PyLib.getPythonVersion());

            // パラメータ単純受け渡しのためのモジュールを読み込む
            PyLib.execScript("import urllib.parse".concat(System.lineSeparator()));
            PyLib.execScript("import json".concat(System.lineSeparator()));

            // accountContext関数を拡張
            File im_context_file = new File("src/im_context.py").getAbsoluteFile();
            if (im_context_file.isFile()) {
                PyLib.execScript("from src import im_context".concat(System.lineSeparator()));

                // All three utilities receive the same context map, encoded the same way. URL
                // encoding leaves no quote or line break in the text that could end the
                // single-quoted Python literal.
                String accountContextJson = URLEncoder.encode(JSON.encode(context), "UTF-8");
                PyLib.execScript(
                        new StringBuilder("AccountContextUtil = im_context.AccountContextUtil('")
                                .append(accountContextJson).append("')".concat(System.lineSeparator()))
                                .toString()
                );
                String userContextJson = URLEncoder.encode(JSON.encode(context), "UTF-8");
                PyLib.execScript(
                        new StringBuilder("UserContextUtil = im_context.UserContextUtil('")
                                .append(userContextJson).append("')".concat(System.lineSeparator()))
                                .toString()
                );
                String serverContextJson = URLEncoder.encode(JSON.encode(context), "UTF-8");
                PyLib.execScript(
                        new StringBuilder("ServerContextUtil = im_context.ServerContextUtil('")
                                .append(serverContextJson).append("')".concat(System.lineSeparator()))
                                .toString()
                );
            }
            // publicStorage関数を拡張
            File im_storage_file = new File("src/im_storage.py").getAbsoluteFile();
            if (im_storage_file.isFile()) {
                PyLib.execScript("from src import im_storage".concat(System.lineSeparator()));
                // This uses ServerContextUtil, which is defined only when the im_context block
                // above ran, so this block must stay after it. The same applies to the database
                // block.
                PyLib.execScript(
                        new StringBuilder("PublicStorageUtil = im_storage.PublicStorageUtil(ServerContextUtil.getWorkDirectoryPath(), '")
                                .append(tempFileName).append("')".concat(System.lineSeparator()))
                                .toString()
                );
            }
            // tenantDatabase関数を拡張
            File im_database_file = new File("src/im_database.py").getAbsoluteFile();
            if (im_database_file.isFile()) {
                PyLib.execScript("from src import im_database".concat(System.lineSeparator()));
                PyLib.execScript(
                        new StringBuilder("TenantDatabaseUtil = im_database.TenantDatabaseUtil(ServerContextUtil.getWorkDirectoryPath(), '")
                                .append(tempFileName).append("')".concat(System.lineSeparator()))
                                .toString()
                );
            }

            // For example, {"a":"x y"} encodes to %7B%22a%22%3A%22x+y%22%7D, and unquote_plus in
            // the generated function turns it back into the JSON text.
            String json = URLEncoder.encode(JSON.encode(variables), "UTF-8");
            String preCode = "";
            preCode = preCode.concat("def getPyParameter(name):".concat(System.lineSeparator()));
            preCode = preCode.concat("    strJson = '".concat(json).concat("'").concat(System.lineSeparator()));
            preCode = preCode.concat("    parsed = urllib.parse.unquote_plus(strJson)".concat(System.lineSeparator()));
            preCode = preCode.concat("    json_data = json.loads(parsed)".concat(System.lineSeparator()));
            // A name that is not in the variables map raises a KeyError inside the Python code.
            preCode = preCode.concat("    return json_data[name]".concat(System.lineSeparator()));
            PyLib.execScript(preCode);

            PyLib.execScript(pythonCode);

            PyModule mainModule = PyModule.getMain();
            // The main module's pointer is stored in the result object next to the collected
            // values.
            serializeObject.setPointer(mainModule.getPointer());
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Each declared attribute is fetched from the main module and converted according to
            // its type. An entry whose type matches none of the five branches adds nothing to the
            // map.
            for (Map.Entry<String, SerializeObject.AttributeType> entry : attributes.entrySet()) {
                if (entry.getValue().equals(SerializeObject.AttributeType.STRING)) {
                    PyObject obj = mainModule.getAttribute(entry.getKey());
                    map.put(entry.getKey(), obj.getStringValue());
                } else if (entry.getValue().equals(SerializeObject.AttributeType.INTEGER)) {
                    PyObject obj = mainModule.getAttribute(entry.getKey());
                    map.put(entry.getKey(), obj.getIntValue());
                } else if (entry.getValue().equals(SerializeObject.AttributeType.DOUBLE)) {
                    PyObject obj = mainModule.getAttribute(entry.getKey());
                    map.put(entry.getKey(), obj.getDoubleValue());
                } else if (entry.getValue().equals(SerializeObject.AttributeType.OBJECT)) {
                    PyObject obj = mainModule.getAttribute(entry.getKey());
                    map.put(entry.getKey(), obj.getObjectValue());
                } else if (entry.getValue().equals(SerializeObject.AttributeType.OBJECT_ARRAY)) {
                    PyObject obj = mainModule.getAttribute(entry.getKey());
                    map.put(entry.getKey(), obj.getObjectArrayValue(Object.class));
                }
            }
            serializeObject.setObject(map);
        } catch (Exception e) {
            // The exception is stored before it is rethrown, so the file written in finally
            // carries it back to the parent, which rethrows it.
            serializeObject.setException(e);
            throw e;
        } finally {
            // The same path it was read from is overwritten. PythonUtil reads this file after the
            // process exits.
            serializeObject.write(path, serializeObject);
            // Python may not be running if startPython failed, so it is stopped only when it is
            // running.
            if (PyLib.isPythonRunning()) {
                PyLib.Diag.setFlags(PyLib.Diag.F_OFF);
                PyLib.stopPython();
            }
        }

    }

    /**
     * args[0] is the temp file name and args[1] is the temp directory, matching the command that
     * PythonUtil.execute builds.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Please set the file name to argument 1");
            return;
        } else if (args.length == 1) {
            System.out.println("Please set the temp path to argument 2");
            return;
        }

        // For example, "/tmp" and "im_jpy_123" give "/tmp/im_jpy_123".
        String path = new StringBuilder()
                .append(getTempPath(args[1]))
                .append(args[0])
                .toString();

        SerializeObject serializeObject = SerializeObject.read(path);

        // The bare file name in args[0] is passed on as tempFileName to the storage and database
        // helpers.
        JpyProcessRunner.execScript(path, serializeObject.getPythonCode(), serializeObject.getVariables(), serializeObject.getAttributes(), serializeObject.getImContext(), args[0]);
    }

    /**
     * A separator is added only when the directory does not already end with one, so both "/tmp"
     * and "/tmp/" give "/tmp/".
     */
    private static String getTempPath(String tmpDirectory) {
        return new StringBuilder()
                .append(tmpDirectory)
                .append(tmpDirectory.endsWith(File.separator) ? "" : File.separator)
                .toString();
    }
}
