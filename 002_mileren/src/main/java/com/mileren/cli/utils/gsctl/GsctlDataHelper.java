/*
 * Reads and writes the CLI's cluster state as named entries in Vault cluster data through
 * VaultUtils. Model objects pass through toMap before storing and fromMap after loading, both
 * using the shared GSCTLObjectMapper. The Nomad token and private keys are stored as plain strings
 * instead. Each getter must use the same key as its matching store method, or it reads a different
 * entry.
 */
package com.mileren.cli.utils.gsctl;

import com.mileren.cli.model.ClusterDynamicResources;
import com.mileren.cli.model.ClusterYaml;
import com.mileren.cli.model.GSCTLObjectMapper;
import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.GsctlYaml;
import com.mileren.cli.model.Hosts;
import com.mileren.cli.model.service.ServicesYaml;
import com.mileren.cli.model.vault.VaultData;
import com.mileren.cli.utils.vault.VaultUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class GsctlDataHelper {

    public static GsctlYaml getGsctlYaml() throws GSCtlException {
        return fromMap(VaultUtils.getClusterData("gsctl"), GsctlYaml.class);
    }

    public static void storeGsctl(GsctlYaml gsctlYaml) throws GSCtlException {
        VaultUtils.storeClusterData("gsctl", toMap(gsctlYaml));
    }

    public static ClusterDynamicResources getClusterDynamicResources() throws GSCtlException {
        return fromMap(VaultUtils.getClusterData("dynamicresources"), ClusterDynamicResources.class);
    }

    public static void updateClusterDynamicResource(ClusterDynamicResources clusterDynamicResources) throws GSCtlException {
        VaultUtils.storeClusterData("dynamicresources", toMap(clusterDynamicResources));
    }


    public static ServicesYaml getServicesYaml() throws GSCtlException {
        return fromMap(VaultUtils.getClusterData("services"), ServicesYaml.class);
    }

    public static void storeServicesYaml(ServicesYaml servicesYaml) throws GSCtlException {
        VaultUtils.storeClusterData("services", toMap(servicesYaml));
    }

    public static ClusterYaml getClusterYaml() throws GSCtlException {
        return fromMap(VaultUtils.getClusterData("cluster"), ClusterYaml.class);
    }


    public static void updateClusterYaml(ClusterYaml clusterYaml) throws GSCtlException {
        VaultUtils.storeClusterData("cluster", toMap(clusterYaml));
    }

    /**
     * The cluster-org entry holds a second ClusterYaml kept apart from the cluster entry, so
     * updateClusterYaml never overwrites it.
     */
    public static ClusterYaml getClusterYamlOrg() throws GSCtlException {
        return fromMap(VaultUtils.getClusterData("cluster-org"), ClusterYaml.class);
    }

    public static void storeClusterYamlOrg(ClusterYaml clusterYaml) throws GSCtlException {
        VaultUtils.storeClusterData("cluster-org", toMap(clusterYaml));
    }

    public static Hosts getHosts() throws GSCtlException {
        return fromMap(VaultUtils.getClusterData("hosts"), Hosts.class);
    }

    public static void updateHosts(Hosts hosts) throws GSCtlException {
        VaultUtils.storeClusterData("hosts", toMap(hosts));
    }


    public static String getNomadToken() throws GSCtlException {
        return VaultUtils.getClusterDataString("token");
    }

    public static void storeNomadToken(String token) throws GSCtlException {
        VaultUtils.storeClusterData("token", token);
    }

    /**
     * Joining the read lines with "\n" turns CRLF endings into LF and drops a final newline, so a
     * file ending "-----\n" is stored ending "-----".
     */
    public static void storePrivateKey(String componentName, Path pemPath) throws GSCtlException {
        String res;
        try {
             res = String.join("\n", Files.readAllLines(pemPath));
        } catch (IOException e) {
            throw new GSCtlException("Could not read pem file from path " + pemPath, e);
        }
        VaultUtils.storeClusterData("pem-key-" + componentName, res);
    }

    /**
     * Reverses storePrivateKey for the same component name. It writes the stored key to pemPath,
     * creating the file or truncating an existing one, with bytes in the platform default charset.
     */
    public static void readPrivateKey(String componentName, Path pemPath) throws GSCtlException {
        String key = VaultUtils.getClusterDataString("pem-key-" + componentName);
        try {
            Files.write(pemPath, key.getBytes());
        } catch (IOException e) {
            throw new GSCtlException("Could not write private key to file " + pemPath, e);
        }
    }

    /**
     * convertValue turns the object's properties into a plain map, the shape that
     * VaultUtils.storeClusterData takes.
     */
    private static Map<String, Object> toMap(Object o){
        return GSCTLObjectMapper.getMapper().convertValue(o, Map.class);
    }

    /**
     * Builds a typed model from a map read from Vault with the same mapper as toMap, so a store
     * and a later load use the same property names.
     */
    private static <T> T fromMap(Map<String, Object> obj, Class<T> clazz){
        return GSCTLObjectMapper.getMapper().convertValue(obj, clazz);
    }

    public static VaultData getVaultData() throws GSCtlException {
        return fromMap(VaultUtils.getClusterData("vault"), VaultData.class);
    }

    public static void storeVaultData(VaultData vaultData) throws GSCtlException {
        // Clears the token on the caller's own object, so the token is never written to Vault and
        // the argument no longer holds it after this call.
        vaultData.setVaultToken(null);
        VaultUtils.storeClusterData("vault", toMap(vaultData));
    }

    public static void storePemPaths(Map<String, String> pemPathsMap) throws GSCtlException {
        VaultUtils.storeClusterData("pem_paths", toMap(pemPathsMap));
    }

    public static Map<String, String> getPemPaths() throws GSCtlException {
        // Converting to the raw Map type does not check that keys and values are strings.
        return fromMap(VaultUtils.getClusterData("pem_paths"), Map.class);
    }
}
