// Stand-in for the grid platform's JDBC connection to a space: a connection to an in-memory SQL
// database (HSQLDB) that holds, as tables, the types and entries of the space when it was opened
// (one table a type, one VARCHAR column a property). The space's SQL is translated: its row limit
// (rownum, row_number()) to HSQLDB's, and type and property names, in any case and after an alias,
// to quoted ones. A query counts as a read of the types it names, and of the indexes it filters on.
// With the explain-plan read modifier, a query's result set also carries the database's plan of it.
package com.j_spaces.jdbc.driver;

import com.j_spaces.core.IJSpace;
import com.j_spaces.core.cache.TypeData;
import com.mileren.internal.client.spaceproxy.SpaceProxyImpl;
import com.mileren.internal.server.space.SpaceEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GConnection implements Connection {
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|(?i:(row_number\\s*\\(\\s*\\)|rownum\\b(?:\\s*\\(\\s*\\))?))"
            + "|[A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*");
    private final Connection delegate;
    private final Map<String, String> names = new HashMap<>();
    private final List<SpaceEngine> engines = new java.util.ArrayList<>();
    /** The read modifier that asks for the explain plan. */
    private static final int EXPLAIN_PLAN = 268435456;
    private boolean explainPlan;

    protected GConnection(Connection delegate) {
        this.delegate = delegate;
    }

    public static GConnection getInstance(IJSpace space, Properties properties) throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:space-" + UUID.randomUUID(), "SA", "");
        GConnection gConnection = new GConnection(connection);
        gConnection.explainPlan = properties.get("readModifiers") instanceof Integer && ((Integer) properties.get("readModifiers") & EXPLAIN_PLAN) != 0;
        try (Statement statement = connection.createStatement()) {
            gConnection.engines.addAll(((SpaceProxyImpl) space.getDirectProxy()).getEngines());
            for (SpaceEngine engine : gConnection.engines) {
                for (TypeData type : engine.getCacheManager().getTypes()) {
                    String table = quote(type.getClassName());
                    List<String> properties2 = type.getPropertyNames();
                    gConnection.names.put(type.getClassName().toLowerCase(), type.getClassName());
                    properties2.forEach(name -> gConnection.names.put(name.toLowerCase(), name));
                    StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
                    for (int i = 0; i < properties2.size(); i++)
                        create.append(i > 0 ? ", " : "").append(quote(properties2.get(i))).append(" VARCHAR(32768)");
                    statement.execute(create.append(")").toString());
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (" +
                            String.join(", ", java.util.Collections.nCopies(properties2.size(), "?")) + ")")) {
                        for (Object[] values : type.getEntryValues()) {
                            for (int i = 0; i < values.length; i++)
                                insert.setString(i + 1, values[i] == null ? null : values[i].toString());
                            insert.executeUpdate();
                        }
                    }
                }
            }
        }
        return gConnection;
    }

    /**
     * The space's SQL in the database's: the row limit (rownum, row_number()), and the type and
     * property names quoted. A query counts as a read of each type it names, in each engine, and a
     * hit of each index on a property after its WHERE.
     */
    private String translate(String sql, boolean read) {
        Matcher token = TOKEN.matcher(sql);
        StringBuffer translated = new StringBuffer();
        Set<String> named = new HashSet<>(), filtered = new HashSet<>();
        boolean where = false;
        while (token.find()) {
            String text = token.group();
            where |= text.equalsIgnoreCase("where");
            String qualifier = text.contains(".") ? text.substring(0, text.lastIndexOf('.') + 1) : "";
            String name = names.get(text.toLowerCase()) != null ? text : text.substring(qualifier.length());
            String replacement = text.startsWith("'") || text.startsWith("\"") ? text
                    : token.group(1) != null ? "ROWNUM()"
                    : names.containsKey(text.toLowerCase()) ? quote(names.get(text.toLowerCase()))
                    : names.containsKey(name.toLowerCase()) ? qualifier + quote(names.get(name.toLowerCase())) : text;
            token.appendReplacement(translated, Matcher.quoteReplacement(replacement));
            String exact = text.startsWith("'") ? null : names.get((text.startsWith("\"") ? text.substring(1, text.length() - 1) : name).toLowerCase());
            if (exact != null)
                (where ? filtered : named).add(exact);
        }
        if (read)
            for (SpaceEngine engine : engines)
                for (TypeData type : engine.getCacheManager().getTypes())
                    if (named.contains(type.getClassName()) || filtered.contains(type.getClassName()))
                        type.countRead(filtered);
        return token.appendTail(translated).toString();
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** A statement whose SQL is translated, and whose queries' results carry their plan when it is asked for. */
    public java.sql.Statement createStatement() throws java.sql.SQLException {
        Statement statement = delegate.createStatement();
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[]{Statement.class}, (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String)
                args[0] = translate((String) args[0], method.getName().startsWith("execute"));
            Object result = invoke(statement, method, args);
            return explainPlan && method.getName().equals("executeQuery") ? explained((ResultSet) result, (String) args[0]) : result;
        });
    }

    private static Object invoke(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The result set of the query, carrying the plan that the database gives for it, a line a row. */
    private ResultSet explained(ResultSet resultSet, String sql) throws SQLException {
        StringBuilder plan = new StringBuilder();
        try (Statement statement = delegate.createStatement(); ResultSet rows = statement.executeQuery("EXPLAIN PLAN FOR " + sql)) {
            while (rows.next())
                plan.append(rows.getString(1)).append('\n');
        }
        return (ResultSet) Proxy.newProxyInstance(ExplainPlanGResultSet.class.getClassLoader(), new Class<?>[]{ExplainPlanGResultSet.class},
                (proxy, method, args) -> method.getName().equals("getExplainPlan") ? plan.toString() : invoke(resultSet, method, args));
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0) throws java.sql.SQLException {
        return delegate.prepareStatement(translate(a0, false));
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0) throws java.sql.SQLException {
        return delegate.prepareCall(a0);
    }

    public java.lang.String nativeSQL(java.lang.String a0) throws java.sql.SQLException {
        return delegate.nativeSQL(a0);
    }

    public void setAutoCommit(boolean a0) throws java.sql.SQLException {
        delegate.setAutoCommit(a0);
    }

    public boolean getAutoCommit() throws java.sql.SQLException {
        return delegate.getAutoCommit();
    }

    public void commit() throws java.sql.SQLException {
        delegate.commit();
    }

    public void rollback() throws java.sql.SQLException {
        delegate.rollback();
    }

    public void close() throws java.sql.SQLException {
        delegate.close();
    }

    public boolean isClosed() throws java.sql.SQLException {
        return delegate.isClosed();
    }

    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        return delegate.getMetaData();
    }

    public void setReadOnly(boolean a0) throws java.sql.SQLException {
        delegate.setReadOnly(a0);
    }

    public boolean isReadOnly() throws java.sql.SQLException {
        return delegate.isReadOnly();
    }

    public void setCatalog(java.lang.String a0) throws java.sql.SQLException {
        delegate.setCatalog(a0);
    }

    public java.lang.String getCatalog() throws java.sql.SQLException {
        return delegate.getCatalog();
    }

    public void setTransactionIsolation(int a0) throws java.sql.SQLException {
        delegate.setTransactionIsolation(a0);
    }

    public int getTransactionIsolation() throws java.sql.SQLException {
        return delegate.getTransactionIsolation();
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return delegate.getWarnings();
    }

    public void clearWarnings() throws java.sql.SQLException {
        delegate.clearWarnings();
    }

    /**
     * This overload and the three-argument one return the database's statement untouched, so their
     * SQL is not translated, is not counted as a read, and its results carry no plan; the
     * platform's driver takes space SQL on every statement it creates.
     */
    public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException {
        return delegate.createStatement(a0, a1);
    }

    /**
     * This overload and the other prepareStatement overloads with extra arguments pass the SQL to
     * the database untranslated, so space names written in another case are not matched; only
     * prepareStatement(String) translates, whereas the platform's driver takes space SQL here too.
     */
    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1, a2);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2) throws java.sql.SQLException {
        return delegate.prepareCall(a0, a1, a2);
    }

    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        return delegate.getTypeMap();
    }

    public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> a0) throws java.sql.SQLException {
        delegate.setTypeMap(a0);
    }

    public void setHoldability(int a0) throws java.sql.SQLException {
        delegate.setHoldability(a0);
    }

    public int getHoldability() throws java.sql.SQLException {
        return delegate.getHoldability();
    }

    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return delegate.setSavepoint();
    }

    public java.sql.Savepoint setSavepoint(java.lang.String a0) throws java.sql.SQLException {
        return delegate.setSavepoint(a0);
    }

    public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException {
        delegate.rollback(a0);
    }

    public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException {
        delegate.releaseSavepoint(a0);
    }

    public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException {
        return delegate.createStatement(a0, a1, a2);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1, a2, a3);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return delegate.prepareCall(a0, a1, a2, a3);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    public java.sql.Clob createClob() throws java.sql.SQLException {
        return delegate.createClob();
    }

    public java.sql.Blob createBlob() throws java.sql.SQLException {
        return delegate.createBlob();
    }

    public java.sql.NClob createNClob() throws java.sql.SQLException {
        return delegate.createNClob();
    }

    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        return delegate.createSQLXML();
    }

    public boolean isValid(int a0) throws java.sql.SQLException {
        return delegate.isValid(a0);
    }

    public void setClientInfo(java.lang.String a0, java.lang.String a1) throws java.sql.SQLClientInfoException {
        delegate.setClientInfo(a0, a1);
    }

    public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException {
        delegate.setClientInfo(a0);
    }

    public java.lang.String getClientInfo(java.lang.String a0) throws java.sql.SQLException {
        return delegate.getClientInfo(a0);
    }

    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return delegate.getClientInfo();
    }

    public java.sql.Array createArrayOf(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException {
        return delegate.createArrayOf(a0, a1);
    }

    public java.sql.Struct createStruct(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException {
        return delegate.createStruct(a0, a1);
    }

    public void setSchema(java.lang.String a0) throws java.sql.SQLException {
        delegate.setSchema(a0);
    }

    public java.lang.String getSchema() throws java.sql.SQLException {
        return delegate.getSchema();
    }

    public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException {
        delegate.abort(a0);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException {
        delegate.setNetworkTimeout(a0, a1);
    }

    public int getNetworkTimeout() throws java.sql.SQLException {
        return delegate.getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> type) throws SQLException {
        return delegate.unwrap(type);
    }

    public boolean isWrapperFor(Class<?> type) throws SQLException {
        return delegate.isWrapperFor(type);
    }
}
