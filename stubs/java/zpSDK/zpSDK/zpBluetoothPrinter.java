// Stand-in for the Zicox zpSDK (a device SDK, not served): a plain printer that opens for a valid
// Bluetooth address while Bluetooth is on and keeps the bitmaps it prints; state 3 means open.
package zpSDK.zpSDK;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class zpBluetoothPrinter implements PrinterInterface {
    private int state = 0;
    private int blackness = 3;
    public final List<Bitmap> printed = new CopyOnWriteArrayList<>();

    public zpBluetoothPrinter(Context context) {
    }

    public boolean openPrinterSync(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        state = adapter != null && adapter.isEnabled() && BluetoothAdapter.checkBluetoothAddress(address) ? 3 : 0;
        return state == 3;
    }

    public void close() {
        state = 0;
    }

    public int getPrintersState() {
        return state;
    }

    public void drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int rotate, int paperType) {
        if (state != 3) {
            throw new IllegalStateException("printer not open");
        }
        // This stub ignores position, size, rotation and paper type, which the SDK draws by.
        printed.add(bitmap);
    }

    @Override
    public void settingblackness(int blackness) {
        this.blackness = blackness;
    }
}
