/*
 * Reorders use case entries in place so that k2_2 targets come first, MediaCodec or r3_2 targets
 * come last, and all others sit between.
 */
package camera.quirks;

import android.media.MediaCodec;

import androidx.camera.core.k2_2;
import androidx.camera.core.r3_2;

import java.util.Collections;
import java.util.List;

import s.GridGuideLayer;
import s.UseCaseTable;

import x.PaintBrush;
import x.ServiceLocator;

public class UseCaseSorter {
    /**
     * Fixed at construction: if no PaintBrush is registered at that time, sortByRank leaves lists
     * unchanged.
     */
    private final boolean sortEnabled = ServiceLocator.get(PaintBrush.class) != null;

    private int getSortRank(GridGuideLayer useCase) {
        Class<?> targetClass = useCase.getTargetClass();

        if (targetClass == MediaCodec.class || targetClass == r3_2.class) {
            return 2;
        } else if (targetClass == k2_2.class) {
            return 0;
        } else {
            return 1;
        }
    }


    /**
     * Compares two entries by the sort rank of their use cases; lower ranks come first.
     */
    private int compareByRank(UseCaseTable.UseCaseEntry entry1, UseCaseTable.UseCaseEntry entry2) {
        return getSortRank(entry1.getUseCase()) - getSortRank(entry2.getUseCase());
    }

    public void sortByRank(List<UseCaseTable.UseCaseEntry> useCases) {
        if (!sortEnabled) {
            return;
        }

        // Collections.sort is stable, so entries of equal rank keep their order; for example,
        // ranks 2, 0, 1 become 0, 1, 2.
        Collections.sort(useCases, this::compareByRank);
    }
}
