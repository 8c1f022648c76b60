package ks.sticker.master;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command runs this: each test prints the details screen that it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    
    @Test
    public void startOnAnEmptyHomeFolderShowsTheSamplePackInRed() {
        // An empty home folder has 0 stickers, below the minimum of 3, so the count shows the 3 to
        // 30 range in red.
        Launcher.assertScreen("title: Sticker Pack\npack name: Sticker Pack-1\ncount: Sticker Count : 0 [ Min - 3, Max - 30 ] (red)\ngrid: 0 stickers in 3 columns", Launcher.start().get());
    }
    
    /** The default screen is 320 px wide and a cell 88 px, so the grid has 3 columns. */
    @Test
    public void startShowsTheStickersOnDiskInGreen() throws Exception {
        Launcher.putStickers(3);
        // Three stickers meet the minimum, so the range is dropped and the count turns green.
        Launcher.assertScreen("title: Sticker Pack\npack name: Sticker Pack-1\ncount: Sticker Count : 3 (green)\ngrid: 3 stickers in 3 columns", Launcher.start().get());
    }
}
