/*
 * Holds both halves of one Python run in a single serializable bean: the request (code, its string
 * variables, and each attribute name with the type it should come back as) and the result
 * (converted values, exception, pointer, Python version). write and read move the whole object
 * through a file path with Java serialization, so both processes must load compatible versions of
 * this class.
 */
package jp.co.eldeto.digi_biz.im_jpy_runner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The request and the result that PythonUtil and JpyProcessRunner pass to each other through the
 * temp file, stored with Java serialization.
 */
public class SerializeObject implements Serializable {

    /**
     * Changing this value makes read throw InvalidClassException on a file written with the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * How JpyProcessRunner converts each requested Python attribute.
     */
    public enum AttributeType {
        STRING, INTEGER, DOUBLE, OBJECT, OBJECT_ARRAY
    }

    private String pythonCode;
    private HashMap<String, String> variables;
    private HashMap<String, AttributeType> attributes;
    private HashMap<String, String> imContext;
    private Exception exception;
    /**
     * Keyed by attribute name; the tests read a String, Integer, Double or Object[] here,
     * according to the AttributeType requested for that name.
     */
    private HashMap<String, Object> object;
    private long pointer;
    private String pythonVersion;

    public String getPythonCode() {
        return pythonCode;
    }

    public void setPythonCode(String pythonCode) {
        this.pythonCode = pythonCode;
    }

    public HashMap<String, String> getVariables() {
        return variables;
    }

    public void setVariables(HashMap<String, String> variables) {
        this.variables = variables;
    }

    public HashMap<String, AttributeType> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, AttributeType> attributes) {
        this.attributes = attributes;
    }

    public HashMap<String, String> getImContext() {
        return imContext;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public HashMap<String, Object> getObject() {
        return object;
    }

    public void setObject(HashMap<String, Object> object) {
        this.object = object;
    }

    public long getPointer() {
        return pointer;
    }

    public void setPointer(long pointer) {
        this.pointer = pointer;
    }

    public String getPythonVersion() {
        return pythonVersion;
    }

    public void setPythonVersion(String pythonVersion) {
        this.pythonVersion = pythonVersion;
    }

    /**
     * FileOutputStream creates the file or truncates an existing one, so each call replaces the
     * whole previous content.
     */
    public static void write(String path, SerializeObject obj) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(obj);
        }
    }

    /**
     * The cast throws ClassCastException if the file holds another serialized type, and
     * ClassNotFoundException comes when a class in the stream is not on this side's classpath.
     */
    public static SerializeObject read(String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return (SerializeObject) in.readObject();
        }
    }
}
