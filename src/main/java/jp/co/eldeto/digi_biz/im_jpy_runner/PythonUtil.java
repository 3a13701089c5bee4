/*
 * Runs Python code in a separate JVM and returns the values it produces. It locates a jpy
 * directory under the classpath root, copies jpyconfig.properties into system properties, and
 * checks that the Python home, the Python library, the jpy library and the runner jar all exist.
 * The request is written as a SerializeObject to a new temp file, and then "java -jar" runs the
 * runner with that file name and the temp directory. The child rewrites the same file, which is
 * read back here before it is deleted in a finally block. The child runs in the jpy directory,
 * with the Python home appended to its PATH.
 */
package jp.co.eldeto.digi_biz.im_jpy_runner;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PythonUtil {

    /**
     * These paths are relative to the classpath root directory, which the code finds at runtime.
     */
    private static final String JPY_DIRECTORY = "jpy/";
    private static final String JPY_CONFIG_RESOURCE = "jpy/jpyconfig.properties";
    private static final String IM_JPY_RUNNER = "jpy/im_jpy_runner-jar-with-dependencies.jar";
    /**
     * This static instance is shared by every call, so keys loaded by earlier calls stay in it.
     */
    private static final Properties properties = new Properties();

    /**
     * Returns the collected attributes. Rethrows an exception recorded by the child, and returns
     * null if the child otherwise exits non-zero. Needs jpy/ and jpy/jpyconfig.properties under
     * the classpath root.
     */
    public static HashMap<String, Object> execScript(String pythonCode, HashMap<String, String> variables, HashMap<String, SerializeObject.AttributeType> attributes) throws Exception {
        String pythonHomePath = "";
        String jpyDirectoryPath = "";

        // getResource("") gives the URL of the classpath root, and its path is percent-encoded, so
        // "%20" becomes a space here. The decoded path ends with "/", which lets the constants be
        // appended directly.
        String javaClassPath = URLDecoder.decode(Thread.currentThread().getContextClassLoader().getResource("").getPath(), "UTF-8");
        // For example, "/app/classes/" becomes "/app/classes/jpy/".
        File jpyDirectory = new File(javaClassPath.concat(JPY_DIRECTORY)).getAbsoluteFile();
        if (!jpyDirectory.isDirectory()) {
            throw new Exception(new StringBuilder()
                    .append("Jpy directory is missing:")
                    .append(javaClassPath.concat(JPY_DIRECTORY))
                    .toString());
        }
        jpyDirectoryPath = jpyDirectory.getPath();

        File configFile = new File(
                javaClassPath.concat(JPY_CONFIG_RESOURCE)
        ).getAbsoluteFile();
        if (configFile.isFile()) {
            try(Reader reader = new FileReader(configFile)) {
                // Every loaded entry is also set as a JVM-wide system property. The jpy.* lookups
                // below, and jpy.debug in every method, read from there.
                properties.load(reader);
                Set<String> propertyNames = properties.stringPropertyNames();
                for (String propertyName : propertyNames) {
                    String propertyValue;
                    if ((propertyValue = properties.getProperty(propertyName)) != null) {
                        System.setProperty(propertyName, propertyValue);
                    }
                }
            }


            // jpy.pythonHome must be defined, either in the config file or already as a system
            // property. A relative value is resolved against this JVM's working directory.
            File pythonHome = new File(System.getProperty("jpy.pythonHome")).getAbsoluteFile();
            if (!pythonHome.isDirectory()) {
                throw new Exception(new StringBuilder()
                        .append("Python Home directory is missing:")
                        .append(System.getProperty("jpy.pythonHome"))
                        .toString());
            }
            pythonHomePath = pythonHome.getPath();

            // Unlike the Python home, jpy.pythonLib must name a regular file.
            File pythonLib = new File(System.getProperty("jpy.pythonLib")).getAbsoluteFile();
            if (!pythonLib.isFile()) {
                throw new Exception(new StringBuilder()
                        .append("Configuration file is missing :")
                        .append(System.getProperty("jpy.pythonLib"))
                        .toString());
            }

            // jpy.jpyLib is a file name inside the jpy directory, not a full path.
            File jpyLib = new File(
                    javaClassPath.concat(
                            JPY_DIRECTORY.concat(System.getProperty("jpy.jpyLib"))
                    )
            ).getAbsoluteFile();
            if (!jpyLib.isFile()) {
                throw new Exception(new StringBuilder()
                        .append("Configuration file is missing :")
                        .append(javaClassPath.concat(
                                JPY_DIRECTORY.concat(System.getProperty("jpy.jpyLib"))))
                        .toString());
            }

            File runnerFile = new File(javaClassPath.concat(IM_JPY_RUNNER)).getAbsoluteFile();
            if (!runnerFile.isFile()) {
                throw new Exception(new StringBuilder()
                        .append("Jar file is missing :")
                        .append(javaClassPath.concat(IM_JPY_RUNNER))
                        .toString());
            }

            // Only the code, the variables and the attribute types are sent. The other fields
            // start empty, and the child fills them in.
            SerializeObject obj = new SerializeObject();
            obj.setPythonCode(pythonCode);
            obj.setVariables(variables);
            obj.setAttributes(attributes);
            obj.setException(null);
            obj.setObject(null);
            obj.setPointer(0L);
            obj.setPythonVersion(null);

            // Creating the file reserves a unique name. The empty suffix is not null, so the name
            // has no ".tmp" ending. Only the name is kept, because the child rebuilds the path
            // from the name plus the temp directory.
            String fileName = Files.createTempFile(Paths.get(getTempPath()), "im_jpy_", "")
                    .getFileName()
                    .toString();

            if ("true".equals(System.getProperty("jpy.debug"))) {
                System.out.println(getTempPath().concat(fileName));
            }

            try {
                // The request must be on disk before the child starts, because the child reads it
                // at startup.
                obj.write(getTempPath().concat(fileName), obj);

                // スクリプトは別プロセスのランナーで実行し、結果は一時ファイル経由で受け取る
                int result = execute(pythonHomePath, jpyDirectoryPath, "java", "-jar", runnerFile.getPath(), fileName, getTempPath());

                // This reads whatever the child last wrote. If the child never rewrote the file,
                // the request comes back with its exception unset, and a non-zero exit then leads
                // to null.
                obj = SerializeObject.read(getTempPath().concat(fileName));

                if ("true".equals(System.getProperty("jpy.debug"))) {
                    System.out.println(obj.getPointer());
                }

                // A stored exception takes precedence over the exit code.
                Exception exception = obj.getException();
                if (exception != null) {
                    throw exception;
                }
                // A non-zero exit without a stored exception returns null. The finally block
                // still deletes the file.
                if (result != 0) {
                    return null;
                }
                return obj.getObject();
            } finally {
                // Cleanup runs on every path, including when the exception is rethrown. In debug
                // mode the path and the result of delete are printed.
                File tmpFile = new File(getTempPath().concat(fileName)).getAbsoluteFile();
                if (tmpFile.isFile()) {
                    if ("true".equals(System.getProperty("jpy.debug"))) {
                        System.out.println("delete:".concat(getTempPath().concat(fileName)));
                        System.out.println(new StringBuilder()
                                .append("delete:")
                                .append(tmpFile.delete())
                                .toString());
                    } else {
                        tmpFile.delete();
                    }
                }
            }
        } else {
            // Without the config file, nothing is run and no temp file is created.
            throw new Exception(new StringBuilder()
                    .append("Configuration file is missing :")
                    .append(javaClassPath.concat(JPY_CONFIG_RESOURCE))
                    .toString());
        }
    }

    /**
     * Starts the child process, waits for it to exit, prints its captured output, and returns its
     * exit code.
     */
    private static int execute(String pythonHomePath, String jpyDirectoryPath, String... commands) throws IOException, InterruptedException {
        int result = 0;
        ProcessBuilder processBuilder = new ProcessBuilder(commands);
        Map<String, String> env = processBuilder.environment();
        String os = System.getProperty("os.name").toLowerCase();

        // The Python home is appended to the inherited PATH with the platform's separator, and a
        // separator is added first when PATH does not end with one. For example, "/usr/bin" and
        // "/opt/py" give "/usr/bin:/opt/py:".
        if (os.contains("win")) {
            String path = System.getenv("PATH");
            path = new StringBuilder()
                    .append(path)
                    .append(path.endsWith(";") ? "" : ";")
                    .toString();
            env.put("PATH", path.concat(pythonHomePath).concat(";"));

            if ("true".equals(System.getProperty("jpy.debug"))) {
                System.out.println(path.concat(pythonHomePath).concat(";"));
            }
        } else {
            String path = System.getenv("PATH");
            path = new StringBuilder()
                    .append(path)
                    .append(path.endsWith(":") ? "" : ":")
                    .toString();
            env.put("PATH", path.concat(pythonHomePath).concat(":"));

            if ("true".equals(System.getProperty("jpy.debug"))) {
                System.out.println(path.concat(pythonHomePath).concat(":"));
            }
        }

        // The runner's relative paths, such as src/im_context.py, resolve against this directory.
        processBuilder.directory(new File(jpyDirectoryPath));
        // stderr is merged into stdout, so the error stream is expected to carry nothing.
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();
        // Both stream threads are started before waitFor, so they run while the child is still
        // running.
        InputStreamThread it =  new InputStreamThread(process.getInputStream());
        InputStreamThread et =  new InputStreamThread(process.getErrorStream());
        it.start();
        et.start();

        result = process.waitFor();

        if ("true".equals(System.getProperty("jpy.debug"))) {
            System.out.println(new StringBuilder().append("Result Code : ").append(result).toString());
        }

        // Both threads are joined before their lines are printed, so the lists are complete by the
        // time they are read.
        it.join();
        et.join();
        process.destroy();

        for (int i = 0; i < it.getStringList().size(); i++) {
            System.out.println(it.getStringList().get(i));
        }

        for (int i = 0; i < et.getStringList().size(); i++) {
            System.out.println(et.getStringList().get(i));
        }

        // This is the child's exit code. Zero is treated as success by execScript.
        return result;
    }

    /**
     * Builds java.io.tmpdir with exactly one trailing separator, so a file name can be appended
     * directly. The same temp directory is passed to the child.
     */
    private static String getTempPath() {
        String tmpDirectory = System.getProperty("java.io.tmpdir");
        return new StringBuilder()
                .append(tmpDirectory)
                .append(tmpDirectory.endsWith(File.separator) ? "" : File.separator)
                .toString();
    }
}
