/*
 * Compares sizes by width times height, computed as long so large products cannot overflow int.
 */
package util;

import android.util.Size;

import java.util.Comparator;

/**
 * Orders sizes by their area.
 */
public class SizeComparator implements Comparator<Size> {

    @Override
    public int compare(Size a, Size b) {
        return Long.signum((long) a.getWidth() * a.getHeight() - (long) b.getWidth() * b.getHeight());
    }
}
