package unnamed;

public abstract class ExtensionSchemas {

    public static final ExtensionSchemaSupport<?> liteSchema = new ExtensionSchemaSupport();
    /**
     * This is null when the full-runtime class cannot be loaded or created; callers must check.
     * liteSchema is always set.
     */
    public static final ExtensionSchemaSupport<?> fullSchema = loadSchemaForFullRuntime();

    private static final ExtensionSchemaSupport<?> loadSchemaForFullRuntime() {
        try {
            return (ExtensionSchemaSupport)
                    Class.forName("com.google.crypto.tink.shaded.protobuf.ExtensionSchemaFull")
                            .getDeclaredConstructor()
                            .newInstance();
        } catch (Exception e) {
            return null;
        }
    }

}
