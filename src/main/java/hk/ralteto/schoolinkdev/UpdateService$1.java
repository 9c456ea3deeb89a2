package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

class UpdateService$1 implements Callback {
    public final UpdateService service;

    public UpdateService$1(UpdateService service) {
        this.service = service;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        service.notificationManager.cancel("SchooLinkLog", 1);
        service.stopSelf();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // An error page is not an APK to install.
        if (!response.isSuccessful()) {
            onFailure(call, new IOException(response.toString()));
            return;
        }
        String fileName = "update_" + System.currentTimeMillis() + ".apk";
        File newApkFile = new File(service.getCacheDir(), fileName);
        BufferedSink sink = Okio.buffer(Okio.sink(newApkFile));
        sink.writeAll(response.body().source());
        sink.close();

        // Remove the notification
        service.notificationManager.cancel("SchooLinkLog", 1);

        // Install the apk
        Context context = service.getApplicationContext();
        Uri fileUri = Uri.fromFile(newApkFile);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
            // Use content provider to avoid exposing a file:// URI to other apps
            fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", newApkFile);
        } else {
            // The installer reads the file:// URI directly, so the file must be readable by it
            newApkFile.setReadable(true, false);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        int FLAG_GRANT_READ_URI_PERMISSION = 1;
        int FLAG_ACTIVITY_NEW_TASK = 0x10000000;
        intent.setFlags(FLAG_GRANT_READ_URI_PERMISSION | FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        service.startActivity(intent);

        // Stop the service
        service.stopSelf();
    }
}
