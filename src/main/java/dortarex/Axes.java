package dortarex;

final class Axes {
    // Which of the six axis directions (see vector) of the model the matrix turns up, towards view
    // space +Y: the bakes read up in the mesh's own space.
    static int up(float[] buffer, int offset) {
        float x0 = buffer[offset];
        float x1 = buffer[offset + 4];
        float x2 = buffer[offset + 8];
        float y0 = buffer[offset + 1];
        float y1 = buffer[offset + 5];
        float y2 = buffer[offset + 9];
        float z0 = buffer[offset + 2];
        float z1 = buffer[offset + 6];
        float z2 = buffer[offset + 10];
        // The cross product of the third and first rows is the inverse's second column (the model's
        // direction of view space up) times the determinant, so any uniform scale cancels out of the
        // sign test below.
        float ux = -(x1 * z2 - x2 * z1);
        float uy = x0 * z2 - x2 * z0;
        float uz = -(x0 * z1 - x1 * z0);
        // Mirrored matrices have a negative determinant, so the sign is put back to match the
        // inverse's second column.
        float determinant = x0 * (y1 * z2 - y2 * z1) - x1 * (y0 * z2 - y2 * z0) + x2 * (y0 * z1 - y1 * z0);
        if (determinant < 0F) {
            ux = -ux;
            uy = -uy;
            uz = -uz;
        }
        float ax = Math.abs(ux);
        float ay = Math.abs(uy);
        float az = Math.abs(uz);
        // Ties go to x before y before z, so an exactly diagonal up picks the earlier axis.
        if (ax >= ay && ax >= az) {
            return ux >= 0F ? 0 : 1;
        }
        if (ay >= az) {
            return uy >= 0F ? 2 : 3;
        }
        return uz >= 0F ? 4 : 5;
    }

    // The world units one model unit makes, averaged over the three axes.
    static float scale(float[] buffer, int offset) {
        double total = 0D;
        for (int axis = 0; axis < 3; axis++) {
            // Each axis's column is read at stride 4, so this assumes a column-major 4x4 with the
            // basis in the first three columns.
            float x = buffer[offset + axis * 4];
            float y = buffer[offset + axis * 4 + 1];
            float z = buffer[offset + axis * 4 + 2];
            total += Math.sqrt(x * x + y * y + z * z);
        }
        return (float) (total / 3D);
    }

    static float[] vector(int up) {
        switch (up) {
            case 0:
                return new float[]{1F, 0F, 0F};
            case 1:
                return new float[]{-1F, 0F, 0F};
            case 3:
                return new float[]{0F, -1F, 0F};
            case 4:
                return new float[]{0F, 0F, 1F};
            case 5:
                return new float[]{0F, 0F, -1F};
            default:
                // Case 2 and any out-of-range value, including -1 for skinned models, give +Y.
                return new float[]{0F, 1F, 0F};
        }
    }

    private Axes() {
    }
}
