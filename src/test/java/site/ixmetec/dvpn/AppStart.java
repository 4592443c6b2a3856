package site.ixmetec.dvpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import site.ixmetec.dvpn.ui.MainActivity;

/**
 * The README's start: the API stand-in with the shipped data, MainActivity launched as a launcher
 * would, the main screen printed and saved as target/app-start.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        System.out.println("API stand-in: " + api.getApiUrl());
        System.out.println("Server:   " + ((TextView) activity.findViewById(R.id.fm_tv_server_name)).getText());
        System.out.println("Protocol: " + ((TextView) activity.findViewById(R.id.fm_tv_protocol_name)).getText());
        System.out.println("Status:   " + ((TextView) activity.findViewById(R.id.tv_connection_toogle)).getText());
        View screen = activity.getWindow().getDecorView();
        // Drawn at the decor view's laid-out size. NATIVE graphics mode is what makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path: the target folder must exist under the working directory, or the write
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-start.png");
    }
}
