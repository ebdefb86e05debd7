/*
 * Builds the jar of a plug-in for the manager's REST API from Java source held in a string.
 * writeJar writes that source to a temporary folder, compiles it with the running JDK's compiler
 * against the test classpath, and packs the single class file into example-plugin.jar in the given
 * folder, which the server is then pointed at as its plug-ins path.
 */
package com.mileren.newwebui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;

/**
 * A plug-in of the manager's REST API, compiled into a jar of the plug-ins folder: a greeting, an
 * echo of the posted body, and the filling of a deployed space, in each instance, with the entries of its partition (three
 * com.example.Person, indexed by city, and two com.example.Order).
 */
class ExamplePlugin {
    /**
     * In greet, times repeats the greeting and trim drops the last space: times=2 for Ann gives
     * "Hello Ann! Hello Ann!". In fill, each instance with id p writes Persons p*10+1 to p*10+3
     * and Orders p*10+1 and p*10+2 with amounts 10*p and 20*p, e.g. p=2 gives Persons 21, 22 and
     * 23 and Orders 21 (20) and 22 (40); Ann and Cid live in Paris and Bob in Rome.
     */
    private static final String SOURCE = String.join("\n",
            "package com.example;",
            "import javax.ws.rs.*;",
            "import javax.ws.rs.core.Context;",
            "import com.j_spaces.core.cache.*;",
            "import com.mileren.internal.metadata.TypeDesc;",
            "import org.ralrario.admin.Admin;",
            "import org.ralrario.admin.internal.space.DefaultSpaceInstance;",
            "import org.ralrario.admin.rest.CustomManagerResource;",
            "import org.ralrario.admin.space.SpaceInstance;",
            "@CustomManagerResource @Path(\"/example\")",
            "public class ExamplePlugin {",
            "    @Context private Admin admin;",
            "    @GET @Path(\"/greetings/{name}\")",
            "    public String greet(@PathParam(\"name\") String name, @QueryParam(\"times\") @DefaultValue(\"1\") int times) {",
            "        return (\"Hello \" + name + \"! \").repeat(times).trim();",
            "    }",
            "    @POST @Path(\"/echo\")",
            "    public String echo(String body) {",
            "        return body;",
            "    }",
            "    @POST @Path(\"/spaces/{space}/entries\")",
            "    public String fill(@PathParam(\"space\") String space) {",
            "        for (SpaceInstance instance : ((org.ralrario.admin.internal.admin.InternalAdmin) admin).getSpaces().getSpaceByName(space).getInstances()) {",
            "            CacheManager cache = ((DefaultSpaceInstance) instance).getEngine().getCacheManager();",
            "            TypeData person = cache.addType(new TypeDesc(\"com.example.Person\", \"id\", \"name\", \"city\"), \"city\");",
            "            TypeData order = cache.addType(new TypeDesc(\"com.example.Order\", \"id\", \"amount\"));",
            "            int p = instance.getInstanceId();",
            "            person.write(p * 10 + 1, \"Ann\", \"Paris\");",
            "            person.write(p * 10 + 2, \"Bob\", \"Rome\");",
            "            person.write(p * 10 + 3, \"Cid\", \"Paris\");",
            "            order.write(p * 10 + 1, 10 * p);",
            "            order.write(p * 10 + 2, 20 * p);",
            "        }",
            "        return \"filled \" + space;",
            "    }",
            "}");

    /** Writes the plug-in's jar into the folder. */
    static void writeJar(Path folder) throws IOException {
        Path sources = Files.createTempDirectory("plugin");
        // The folder layout com/example must match the package, since the class file is read back
        // from the same place below.
        Path source = Files.createDirectories(sources.resolve("com/example")).resolve("ExamplePlugin.java");
        Files.write(source, SOURCE.getBytes(StandardCharsets.UTF_8));
        // -proc:none turns off annotation processing; the compiler's exit code must be 0.
        // ToolProvider returns no compiler when the tests run on a JRE without one.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-proc:none", "-cp", System.getProperty("java.class.path"), "-d", sources.toString(), source.toString()));
        // The plug-ins folder is created if it is missing; the jar has no manifest and holds just
        // this one class.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(folder).resolve("example-plugin.jar")))) {
            jar.putNextEntry(new JarEntry("com/example/ExamplePlugin.class"));
            jar.write(Files.readAllBytes(sources.resolve("com/example/ExamplePlugin.class")));
            jar.closeEntry();
        }
    }
}
