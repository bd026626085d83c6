import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator's default device without a window, as its Headless launcher sets it up; record stores in memory. */
public final class Phone {
    private static Common emulator;

    /** Call before any MIDP class is loaded, e.g. in @Before; each call empties the record stores. */
    public static synchronized void setUp() {
        // Only the first call builds the emulator. Later calls reuse it.
        if (emulator == null) {
            new Headless();
            emulator = (Common) MIDletBridge.getMicroEmulator();
            emulator.initParams(new ArrayList<>(),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        // A new in-memory store on every call, so saves never carry over between tests.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet as the emulator does: it becomes the current MIDlet, then its startApp runs. */
    public static <M extends MIDlet> M start(M midlet) throws MIDletStateChangeException {
        MIDletBridge.getMIDletAccess(midlet).startApp();
        MIDletBridge.setThreadMIDletContext(null);
        return midlet;
    }

    /** A private field of GameScreen, static or not. */
    public static Object get(Object screen, String name) throws Exception {
        // Looks only at the object's own class, so inherited fields are not found. For a static
        // field, Field.get ignores the object.
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    public static void set(Object screen, String name, Object value) throws Exception {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // An Integer value is unboxed into an int field.
        f.set(screen, value);
    }

    /** Calls a private method that takes only int arguments. */
    public static Object call(Object screen, String name, int... args) throws Exception {
        Class<?> types[] = new Class<?>[args.length];
        Object values[] = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        // Parameter types must be exactly int, or the lookup throws NoSuchMethodException.
        Method m = screen.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        // A void method gives null. Exceptions come back wrapped in InvocationTargetException.
        return m.invoke(screen, values);
    }
}
