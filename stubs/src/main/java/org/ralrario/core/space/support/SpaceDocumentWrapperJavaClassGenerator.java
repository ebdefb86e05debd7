// Stand-in for the grid platform's generator of Java wrapper classes for a space's types: one
// class a type (or the named type), named after the type's simple name, with a getter and setter a
// property.
package org.ralrario.core.space.support;

import com.j_spaces.core.cache.TypeData;
import com.mileren.internal.client.spaceproxy.SpaceProxyImpl;
import com.mileren.internal.server.space.SpaceEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.mileren.blueprints.java.PojoInfo;
import org.ralrario.core.GigaSpace;

public class SpaceDocumentWrapperJavaClassGenerator {
    private String classnameSuffix = "";
    private String packageName = "";
    private String delimiter = "_";
    private String targetDir = ".";

    public void setClassnameSuffix(String classnameSuffix) { this.classnameSuffix = classnameSuffix; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public void setDelimiter(String delimiter) { this.delimiter = delimiter; }
    public void setTargetDir(String targetDir) { this.targetDir = targetDir; }

    public void generate(GigaSpace gigaSpace, String typeName) throws IOException {
        Path target = Paths.get(targetDir);
        Files.createDirectories(target);
        for (SpaceEngine engine : ((SpaceProxyImpl) gigaSpace.getSpace().getDirectProxy()).getEngines()) {
            for (TypeData type : engine.getCacheManager().getTypes()) {
                if (typeName != null && !typeName.equals(type.getClassName()))
                    continue;
                String className = type.getClassName().substring(type.getClassName().lastIndexOf('.') + 1)
                        .replaceAll("[^\\w$]", delimiter) + classnameSuffix;
                PojoInfo pojo = new PojoInfo(className, packageName, false);
                for (String property : type.getPropertyNames())
                    pojo.addProperty(property, Object.class);
                Files.write(target.resolve(className + ".java"), pojo.generate().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
