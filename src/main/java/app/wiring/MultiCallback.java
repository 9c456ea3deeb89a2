/*
 * Lets one class serve as the callback for many library interfaces by pairing a kind code with a
 * target object fixed at construction. Each interface method reads target, mostly by casting it to
 * the type that call needs, and methods shared by several uses branch on kind, with the default
 * branch taking every kind not named. Nothing else is stored, so a caller must pair kind with a
 * matching target; a mismatch surfaces only as a ClassCastException when the callback fires.
 */
package app.wiring;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.work.impl.WorkDatabase;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.f;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.reflect.ReflectionHelper;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * Shared callback implementation for several interfaces; {@code kind} selects
 * which behaviour runs on the wrapped target.
 */
public final class MultiCallback implements
        ActivityResultCallback,
        InputConnectionCompat.OnCommitContentListener,
        SupportSQLiteOpenHelper.Factory,
        AccessibilityViewCommand,
        CanvasCompat.CanvasOperation,
        SynchronizationGuard.CriticalSection,
        ComponentFactory,
        OnCompleteListener,
        ObjectConstructor {
    /**
     * Codes branched on here are 0 for the MainActivity result, 4 for MaskableFrameLayout drawing,
     * 7, 8 and 9 for event-store sections and 13 for the constructor call; other codes reach each
     * method's default branch.
     */
    public final int kind;    // Selects the behaviour to run
    public final Object target; // Object the selected behaviour acts on

    public MultiCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The container is never read, so every request yields the one object given at construction.
     */
    @Override
    public Object a(ComponentContainer componentContainer) {
        // Returns the wrapped instance
        return target;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return ((WorkDatabase.Companion) null).a((Context) target, configuration);
    }

    /**
     * Runs however the task completes, without reading it; cancel(false) stops the future from
     * starting if still pending but does not interrupt it once running.
     */
    @Override
    public void d(Task task) {
        ((ScheduledFuture) target).cancel(false);
    }

    @Override
    public Object e() {
        // Kind 13 expects a Constructor target; any other kind expects a Class.
        switch (kind) {
            case 13:
                Constructor<?> constructor = (Constructor) target;
                try {
                    // A null argument array counts as no arguments, so this calls the no-arg
                    // constructor.
                    return constructor.newInstance( null);
                } catch (InstantiationException e) {
                    throw new RuntimeException("Failed to invoke constructor '" +
                            ReflectionHelper.b(constructor) + "' with no args", e);
                } catch (InvocationTargetException e) {
                    // The reflective wrapper is dropped and the constructor's own exception
                    // becomes the cause, so callers see what the constructor threw.
                    throw new RuntimeException("Failed to invoke constructor '" +
                            ReflectionHelper.b(constructor) + "' with no args",
                            e.getCause());
                } catch (IllegalAccessException e) {
                    ReflectionHelper.RecordHelper recordHelper = ReflectionHelper.a;
                    throw new RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                            e);
                }
            default:
                final Class<?> rawType = (Class<?>) target;
                try {
                    // Any failure here, checked or not, is rethrown as a RuntimeException that
                    // names the type.
                    return UnsafeAllocator.a.a(rawType);
                } catch (Exception e) {
                    throw new RuntimeException("Unable to create instance of "
                            + rawType + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args "
                            + "constructor may fix this problem.", e);
                }
        }
    }

    @Override
    public Object execute() {
        // Kinds 7 and 8 return a value read from the store; kind 9 and the default do their work
        // for its effects and return null.
        switch (kind) {
            case 7:
                SQLiteEventStore sqLiteEventStore = (SQLiteEventStore) (ClientHealthMetricsStore) target;
                // Dereferences the store first, so a null target fails here before any database
                // work.
                sqLiteEventStore.getClass();
                int ignored = ClientMetrics.e;
                HashMap metricsKeys = new HashMap<>();
                ClientMetrics.Builder builder = new ClientMetrics.Builder();
                SQLiteDatabase db = sqLiteEventStore.c();
                // The read runs in a transaction; setTransactionSuccessful is reached only if E
                // returns normally, and the finally block ends the transaction either way, so a
                // thrown exception leaves it unmarked as successful.
                db.beginTransaction();
                ClientMetrics metrics;
                try {
                    // E is given the cursor and a b_2 built over the store, the fresh map and the
                    // builder; its result is cast to the ClientMetrics returned.
                    metrics = (ClientMetrics) SQLiteEventStore.E(
                            db.rawQuery(
                                    "SELECT log_source, reason, events_dropped_count FROM log_event_dropped", new String[0]),
                            new com.google.android.datatransport.runtime.scheduling.persistence.b_2(sqLiteEventStore, metricsKeys, builder, 1));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return metrics;
            case 8:
                return ((SQLiteEventStore) (EventStore) target).a();
            case 9: // This is a void callback
                final Uploader uploader = (Uploader) target;

                // The Uploader's i field must hold a SQLiteEventStore, or the cast fails.
                final SQLiteEventStore eventStore = (SQLiteEventStore) uploader.i;
                eventStore.getClass();
                eventStore.i(new f(0, eventStore));
                return null;
            default: // This is a void callback
                // The default kind takes a WorkInitializer whose b field must be a
                // SQLiteEventStore and whose c field must be a JobInfoScheduler.
                final WorkInitializer initializer = (WorkInitializer) target;
                Iterable<TransportContext>
                        persistedJobs = (Iterable<TransportContext>) ((SQLiteEventStore) initializer.b).i(
                                new com.google.android.datatransport.runtime.scheduling.persistence.a_2(0));
                // Each TransportContext from the store's i call is passed to the scheduler's a
                // with 1 and false, one call per context; an empty result schedules nothing.
                for (TransportContext persistedJob : persistedJobs) {
                    ((JobInfoScheduler) initializer.c).a(
                            persistedJob,
                            1,
                            false
                    );
                }
                return null;
        }
    }

    @Override
    public void onActivityResult(Object callback) {
        // Kind 0 expects a Boolean result for MainActivity; any other kind expects an
        // ActivityResult for LoginFragment, and a mismatch fails at the cast.
        switch (kind) {
            case 0:
                MainActivity instanceMain = (MainActivity) target;
                MainActivity.g(instanceMain, (Boolean) callback);
                return;
            default:
                LoginFragment loginFragment = (LoginFragment) target;
                LoginFragment.e(loginFragment, (ActivityResult) callback);
        }
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat info, int flags, Bundle opts) {
        final View targetView = (View) target;
        return InputConnectionCompat.a(targetView, info, flags, opts);
    }


    @Override
    public boolean perform(View view, AccessibilityViewCommand.CommandArguments arguments) {
        // Forwards the command to the drag handle target, and its result reports whether the
        // action was performed.
        return BottomSheetDragHandleView.a((BottomSheetDragHandleView) target, view, arguments);
    }

    @Override
    public void run(Canvas canvas) {
        // Kind 4 draws through the MaskableFrameLayout target; every other kind treats the target
        // as a NavigationView.
        switch (kind) {
            case 4:
                MaskableFrameLayout.b((MaskableFrameLayout) target, canvas);
                break;
            default:
                NavigationView.a((NavigationView) target, canvas);
                break;
        }
    }
}
