// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction: the point to focus and meter at.
package androidx.camera.core;

public final class FocusMeteringAction {
    /**
     * One point only; CameraX's action keeps separate AF, AE and AWB point lists.
     */
    private final MeteringPoint point;

    FocusMeteringAction(Builder builder) {
        this.point = builder.point;
    }

    public MeteringPoint getMeteringPoint() {
        return point;
    }

    public static class Builder {
        private final MeteringPoint point;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
