package np.dcc.protect;

/**
 * Stand-in for the protector's runtime, whose native library is not in the project: stub loads
 * the library that the build compiles from src/main/c/, which implements GodotApp.onCreate.
 */
public final class EntryPoint {
    public static void stub(int index) {
        System.loadLibrary("entrypoint");
    }
}
