// Stand-in for Realm (a native Android library that needs a Gradle transform): a small object
// store in the process, kept as JSON in the app's files directory under the configuration's name,
// with the called API: transactions (sync, and async with callbacks on the main looper), queries,
// insert/createObject/copyFromRealm and schema migration.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {
    private static final Map<String, Realm> sRealms = new HashMap<>();
    private static final ExecutorService sAsync = Executors.newSingleThreadExecutor();
    private static Context sContext;
    private static RealmConfiguration sDefaultConfiguration;

    private final File file;
    private final JSONObject raw;
    private final Map<String, List<RealmModel>> objects = new HashMap<>();

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    /**
     * One shared instance per file for all threads, unlike Realm's per-thread, reference-counted
     * instances.
     */
    public static synchronized Realm getDefaultInstance() {
        if (sContext == null || sDefaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init() and setDefaultConfiguration() first");
        }
        File file = new File(sContext.getFilesDir(), sDefaultConfiguration.name + ".json");
        return sRealms.computeIfAbsent(file.getPath(), path -> new Realm(file, sDefaultConfiguration));
    }

    private Realm(File file, RealmConfiguration configuration) {
        this.file = file;
        JSONObject stored = null;
        try {
            if (file.exists()) {
                stored = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
        raw = stored != null ? stored : new JSONObject();
        long version = raw.getLongValue("version");
        // With no migration set, an older store is kept as it is, where Realm throws a
        // RealmMigrationNeededException.
        if (stored != null && version < configuration.schemaVersion && configuration.migration != null) {
            configuration.migration.migrate(new DynamicRealm(new RealmSchema(raw)), version, configuration.schemaVersion);
        }
        raw.put("version", configuration.schemaVersion);
    }

    /** The objects of a class, read from the stored JSON the first time. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmModel> List<E> table(Class<E> type) {
        return (List<E>) objects.computeIfAbsent(type.getSimpleName(), name -> {
            JSONArray stored = raw.getJSONArray(name);
            return new ArrayList<>(stored == null ? new ArrayList<>() : stored.toJavaList(type));
        });
    }

    private synchronized void save() {
        for (Map.Entry<String, List<RealmModel>> table : objects.entrySet()) {
            raw.put(table.getKey(), JSON.parseArray(JSON.toJSONString(table.getValue())));
        }
        try {
            Files.write(file.toPath(), raw.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * If the transaction throws, its changes stay in memory unsaved, while Realm cancels them.
     */
    public synchronized void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        save();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        Handler main = new Handler(Looper.getMainLooper());
        sAsync.execute(() -> {
            try {
                executeTransaction(transaction);
                if (onSuccess != null) {
                    main.post(onSuccess::onSuccess);
                }
            } catch (RuntimeException e) {
                if (onError != null) {
                    main.post(() -> onError.onError(e));
                }
            }
        });
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    /**
     * Works outside a transaction and is saved only by the next executeTransaction, while Realm
     * throws outside a write transaction.
     */
    @SuppressWarnings("unchecked")
    public synchronized void insert(RealmModel object) {
        table((Class<RealmModel>) object.getClass()).add(object);
    }

    public synchronized <E extends RealmModel> E createObject(Class<E> type) {
        try {
            E object = type.getDeclaredConstructor().newInstance();
            table(type).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An unmanaged copy. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        return (E) JSON.parseObject(JSON.toJSONString(object), object.getClass());
    }

    synchronized void delete(List<? extends RealmModel> deleted) {
        for (List<RealmModel> table : objects.values()) {
            table.removeAll(deleted);
        }
    }

    /**
     * Does nothing here, while Realm releases the instance and counts its references.
     */
    @Override
    public void close() {
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
