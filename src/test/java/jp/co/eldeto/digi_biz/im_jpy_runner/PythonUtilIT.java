/*
 * Integration tests that copy the built runner jar and the system's jpy extension into a temporary
 * folder under jpy/, along with a jpyconfig.properties. They then call PythonUtil.execScript with
 * the thread's context class loader pointed at that folder, so the jpy/ paths in the results
 * resolve under it. The tests cover typed return values, the error text for each missing item, a
 * rethrown failure with its debug trace, helper modules loaded from jpy/src, and the runner's own
 * usage messages.
 */
package jp.co.eldeto.digi_biz.im_jpy_runner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.co.eldeto.digi_biz.im_jpy_runner.SerializeObject.AttributeType;

/**
 * Runs the packaged runner jar in a child JVM with Debian's python3-jpy, from a classpath root that
 * each test lays out as a host application would.
 */
public class PythonUtilIT {

    private static final Path DIST_PACKAGES = Paths.get("/usr/lib/python3/dist-packages");
    /**
     * A relative path, so the tests must run from the project root after the jar has been built.
     */
    private static final Path RUNNER_JAR = Paths.get("target/im_jpy_runner-jar-with-dependencies.jar");

    /**
     * Gives each test a fresh root that is deleted afterwards, so layouts never leak between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes jpy/ with the runner jar, jpy's library and a working config; overrides are key, value pairs. */
    private File layout(String... overrides) throws IOException {
        File root = folder.getRoot();
        Path jpy = new File(root, "jpy").toPath();
        Files.createDirectories(jpy);
        // Takes the first jpy extension built for CPython 3.11. list returns null when the
        // directory is absent, and the [0] throws when nothing matches.
        String jpyLib = DIST_PACKAGES.toFile().list((dir, name) -> name.startsWith("jpy.cpython-311-"))[0];
        // For jpy.cpython-311-x86_64-linux-gnu.so this drops the prefix and the .so, leaving
        // x86_64-linux-gnu, the directory used below to find libpython.
        String multiarch = jpyLib.substring("jpy.cpython-311-".length(), jpyLib.length() - ".so".length());
        // Copies only on the first call for a root, so a later call rewrites just the config; the
        // jar is never copied back once the extension is present.
        if (!jpy.resolve(jpyLib).toFile().isFile()) {
            Files.copy(DIST_PACKAGES.resolve(jpyLib), jpy.resolve(jpyLib));
            Files.copy(RUNNER_JAR, jpy.resolve(RUNNER_JAR.getFileName()));
        }
        Properties config = new Properties();
        config.setProperty("jpy.pythonHome", "/usr");
        config.setProperty("jpy.pythonLib", "/usr/lib/" + multiarch + "/libpython3.11.so.1.0");
        // Given as a bare file name, which is resolved under jpy/, while pythonLib and jdlLib are
        // absolute.
        config.setProperty("jpy.jpyLib", jpyLib);
        config.setProperty("jpy.jdlLib", DIST_PACKAGES.resolve(jpyLib.replace("jpy.", "jdl.")).toString());
        config.setProperty("jpy.debug", "false");
        // Runs after the defaults, so each override replaces one of them; an odd number of
        // arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            config.setProperty(overrides[i], overrides[i + 1]);
        }
        try (Writer writer = new FileWriter(new File(root, "jpy/jpyconfig.properties"))) {
            config.store(writer, null);
        }
        return root;
    }

    private static HashMap<String, Object> execScript(File root, String code, HashMap<String, String> variables, HashMap<String, AttributeType> attributes) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader host = thread.getContextClassLoader();
        // A loader with a null parent sees only the bootstrap classes and root, so lookups cannot
        // fall through to the test classpath. The finally block restores the host loader for later
        // tests.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {root.toURI().toURL()}, null));
        try {
            return PythonUtil.execScript(code, variables, attributes);
        } finally {
            thread.setContextClassLoader(host);
        }
    }

    private static HashMap<String, AttributeType> attributes(String name, AttributeType type) {
        HashMap<String, AttributeType> attributes = new HashMap<String, AttributeType>();
        attributes.put(name, type);
        return attributes;
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void returnsEachTypeComputedFromTheVariables() throws Exception {
        HashMap<String, String> variables = new HashMap<String, String>();
        variables.put("name", "John Smith");
        variables.put("plus", "1+2");
        variables.put("n", "20");
        variables.put("x", "0.25");
        HashMap<String, AttributeType> attributes = attributes("s", AttributeType.STRING);
        attributes.put("i", AttributeType.INTEGER);
        attributes.put("d", AttributeType.DOUBLE);
        attributes.put("o", AttributeType.OBJECT);
        attributes.put("a", AttributeType.OBJECT_ARRAY);
        attributes.put("p", AttributeType.STRING);
        String code = "s = 'Hello ' + getPyParameter('name')\n"
                + "p = getPyParameter('plus')\n"
                + "i = int(getPyParameter('n')) + 1\n"
                + "d = float(getPyParameter('x')) * 2\n"
                + "o = getPyParameter('name') * 2\n"
                + "a = [getPyParameter('name'), d]\n";

        // Traced: n is "20", so int gives 20 + 1 = 21 as an Integer; x is "0.25", so 0.25 * 2 =
        // 0.5 as a Double; plus stays the text "1+2", showing that variables arrive as strings and
        // are not evaluated.
        HashMap<String, Object> result = execScript(layout(), code, variables, attributes);

        assertEquals("Hello John Smith", result.get("s"));
        assertEquals("1+2", result.get("p"));
        assertEquals(21, result.get("i"));
        assertEquals(0.5, result.get("d"));
        assertEquals("John SmithJohn Smith", result.get("o"));
        // A Python list requested as OBJECT_ARRAY comes back as an Object[] whose items are
        // converted individually.
        assertArrayEquals(new Object[] {"John Smith", 0.5}, (Object[]) result.get("a"));
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so it escapes this catch. Any
     * exception passes only if its message matches exactly.
     */
    private static void assertMissing(File root, String message) throws Exception {
        try {
            execScript(root, "s = 'a'", new HashMap<String, String>(), attributes("s", AttributeType.STRING));
            fail(message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void namesEachMissingFile() throws Exception {
        // Each step repairs the previous missing item and breaks the next one, so the sequence
        // relies on the checks stopping at the first missing item in this order.
        File root = folder.getRoot();
        assertMissing(root, "Jpy directory is missing:" + root + "/jpy/");
        new File(root, "jpy").mkdir();
        assertMissing(root, "Configuration file is missing :" + root + "/jpy/jpyconfig.properties");
        layout("jpy.pythonHome", "/missing");
        assertMissing(root, "Python Home directory is missing:/missing");
        layout("jpy.pythonLib", "/missing.so");
        assertMissing(root, "Configuration file is missing :/missing.so");
        layout("jpy.jpyLib", "missing.so");
        assertMissing(root, "Configuration file is missing :" + root + "/jpy/missing.so");
        // Restores a valid config, so the deleted jar is the only thing missing.
        layout();
        new File(root, "jpy/im_jpy_runner-jar-with-dependencies.jar").delete();
        assertMissing(root, "Jar file is missing :" + root + "/jpy/im_jpy_runner-jar-with-dependencies.jar");
    }

    @Test
    public void rethrowsTheChildsExceptionAndTracesInDebug() throws Exception {
        File root = layout("jpy.debug", "true");
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setOut(new PrintStream(trace, true));
        try {
            // The script raises before s is assigned, so the caller sees a RuntimeException about
            // the missing attribute, and the Python traceback appears only in the debug output.
            execScript(root, "raise ValueError('broken')\ns = 'a'", new HashMap<String, String>(), attributes("s", AttributeType.STRING));
            fail("no exception");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("has no attribute 's'"));
        } finally {
            System.setOut(out);
        }
        String printed = trace.toString();
        // In debug mode the output shows the child's exit code, its traceback and the result of
        // deleting the temp file.
        assertTrue(printed, printed.contains("Result Code : 1"));
        assertTrue(printed, printed.contains("ValueError: broken"));
        assertTrue(printed, printed.contains("delete:true"));
    }

    @Test
    public void loadsTheDeploymentModules() throws Exception {
        File root = layout();
        File src = new File(root, "jpy/src");
        src.mkdir();
        // Minimal modules whose classes expose only what the script reads.
        write(new File(src, "im_context.py"), "class ServerContextUtil:\n"
                + "    def __init__(self, json):\n"
                + "        self.json = json\n"
                + "    def getWorkDirectoryPath(self):\n"
                + "        return 'work'\n"
                + "AccountContextUtil = UserContextUtil = ServerContextUtil\n");
        write(new File(src, "im_storage.py"), "class PublicStorageUtil:\n"
                + "    def __init__(self, path, name):\n"
                + "        self.name = path + '/' + name\n");
        write(new File(src, "im_database.py"), "from src.im_storage import PublicStorageUtil as TenantDatabaseUtil\n");
        String code = "s = ' '.join([AccountContextUtil.json, UserContextUtil.json, ServerContextUtil.getWorkDirectoryPath(),"
                + " PublicStorageUtil.name, TenantDatabaseUtil.name])\n";

        String s = (String) execScript(root, code, new HashMap<String, String>(), attributes("s", AttributeType.STRING)).get("s");

        // Both json values print as null here. Each storage name joins the work directory with
        // im_jpy_ and a generated number, so the pattern accepts any digits.
        assertTrue(s, s.matches("null null work work/im_jpy_\\d+ work/im_jpy_\\d+"));
    }

    @Test
    public void runnerPrintsItsUsage() throws Exception {
        // The first element is the expected output and the rest are arguments: first no arguments,
        // then only a file name.
        String[][] cases = {{"Please set the file name to argument 1"}, {"Please set the temp path to argument 2", "im_jpy_1"}};
        for (String[] expected : cases) {
            ProcessBuilder builder = new ProcessBuilder("java", "-jar", RUNNER_JAR.toString());
            for (int i = 1; i < expected.length; i++) {
                builder.command().add(expected[i]);
            }
            // stderr is merged into stdout, so the usage text is captured wherever the runner
            // prints it.
            Process process = builder.redirectErrorStream(true).start();
            // The \A delimiter makes the whole output a single token. Reading it before waitFor
            // keeps the child from blocking on a full pipe.
            String printed = new Scanner(process.getInputStream()).useDelimiter("\\A").next().trim();
            // The runner exits with status 0 even when it only prints its usage.
            assertEquals(0, process.waitFor());
            assertEquals(expected[0], printed);
        }
    }
}
