/*
 * A photo viewer screen for chat that adds a share action to the top bar. When a menu item is
 * chosen, it loads the image at the inherited imageUri through the shared ImageLoader and hands
 * the bitmap to a background SaveImageTask. That task writes the bitmap as a JPEG into the app
 * cache under imageName and turns the file into a FileProvider content URI. It then posts back
 * through the task's handler to open a send chooser.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseTask;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ChatPhotoViewFragment extends PhotoViewFragment
{
    public String imageName;
    public final ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState) ;
        // Read after super so the argument bundle is available; a missing "imageName" leaves this
        // null, which later makes the File constructor throw inside the task's
        // NullPointerException handler.
        imageName = getArguments().getString("imageName");
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.message_share, menu);
        Drawable icon = menu.getItem(0).getIcon();
        // Mutating first keeps the tint on this menu's icon instead of on drawable state shared
        // with other users of the same resource.
        icon.mutate();
        icon.setColorFilter(UIHelpers.getTopBarTextColor(getContext()), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState)
    {
        // Must be set before the menu is built, or the two menu callbacks below are never invoked.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item)
    {
        // Once the image is loaded, it is written to the cache and shared
        imageLoader.loadImage(imageUri, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingFailed(final String s, final View view, final FailReason failReason)
            {

            }

            @Override
            public void onLoadingComplete(final String s, final View view, final Bitmap bitmap)
            {
                final FragmentActivity activity = getActivity();
                final String fileName = imageName;

                SaveImageTask saveImageTask = new SaveImageTask();
                // The bitmap is held only weakly, so if it is collected before run() executes,
                // get() returns null and the save ends in the caught NullPointerException.
                saveImageTask.bitmapRef = new WeakReference<Bitmap>(bitmap);
                saveImageTask.contextRef = new WeakReference<Context>(activity);
                saveImageTask.fileNameRef = new WeakReference<String>(fileName);
                saveImageTask.execute();
            }
        });

        // Returns at once; sharing happens later, asynchronously, through the listener.
        return super.onOptionsItemSelected(item);
    }

    public static class SaveImageTask extends BaseTask
    {
        public WeakReference<Bitmap> bitmapRef;
        public WeakReference<Context> contextRef;
        public WeakReference<String> fileNameRef;

        @Override
        public final void run()
        {
            final Reference contextRef = this.contextRef;

            try
            {
                File file = new File(((Context) contextRef.get()).getCacheDir(), fileNameRef.get());
                // Any earlier file with the same name in the cache is removed before writing.
                if (file.exists()) { file.delete(); }
                FileOutputStream out = new FileOutputStream(file);
                // Quality 100 gives the least JPEG compression.
                bitmapRef.get().compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                // The authority is the package name plus ".provider"; FileProvider rejects the
                // call unless a provider with that authority is declared.
                final Uri uriForFile = FileProvider.getUriForFile(((Context)(contextRef.get())), ((Context) contextRef.get()).getPackageName() + ".provider", file);

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .putExtra("android.intent.extra.STREAM", uriForFile)
                                .setType("image/jpeg"), null);
                        // Needed so startActivity works even when the held context is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ((Context) contextRef.get()).startActivity(intent);
                    }
                });
            }
            catch (IOException e)
            {
                e.printStackTrace() ;
            }
            catch (NullPointerException e)
            {
                e.printStackTrace() ;
            }
        }
    }
}
