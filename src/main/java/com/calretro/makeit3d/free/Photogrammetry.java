/*
 * Refines one observation by passing an observation value, camera parameters, a pixel position and
 * a 3D point to a native routine, then keeps its 14 results in fields. It also builds a 3x3
 * rotation matrix from three angles. Callers must call refine before reading the output fields.
 */
package com.calretro.makeit3d.free;

import org.opencv.core.Mat;

class Photogrammetry {

    /**
     * The output fields are zero until the first refine call, and each call overwrites all of
     * them.
     */
    double output0;
    double output1;
    double output2;
    double output3;
    double output4;
    double output5;
    double output6;
    double output7;
    double output8;
    double output9;
    double output10;
    double output11;
    double output12;
    double output13;

    // Returns 14 values that are copied into output0..output13.
    public native double[] function100(
            double observationValue,
            double fov, double u0, double v0,
            double tx, double ty, double tz,
            double px, double py,
            double x, double y, double z);

    void refine(Observation observation, CameraParams camX, org.opencv.core.g pixelsXY, org.opencv.core.h pointXYZ) {
        // The arguments are passed by position, so their order must match the native signature.
        double[] output =
                function100(observation.value,
                camX.fov, camX.u0, camX.v0, camX.translation.a, camX.translation.b, camX.translation.c,
                pixelsXY.a, pixelsXY.b, pointXYZ.a, pointXYZ.b, pointXYZ.c);
        // If the native array has fewer than 14 entries, these copies throw
        // ArrayIndexOutOfBoundsException.
        output0=output[0];
        output1=output[1];
        output2=output[2];
        output3=output[3];
        output4=output[4];
        output5=output[5];
        output6=output[6];
        output7=output[7];
        output8=output[8];
        output9=output[9];
        output10=output[10];
        output11=output[11];
        output12=output[12];
        output13=output[13];
    }

    /**
     * The angles are in radians because Math.sin and Math.cos take radians. For example, angles of
     * 0, 0, 0 give cos 1 and sin 0 throughout, so only the diagonal entries are 1 and the result
     * is the identity matrix.
     */
    Mat rotationMatrix(double alfa, double beta, double gamma) { // 3X3 rotation matrix XYZ

        double singamma=Math.sin(gamma);
        double sinbeta=Math.sin(beta);
        double sinalfa=Math.sin(alfa);
        double cosgamma=Math.cos(gamma);
        double cosbeta=Math.cos(beta);
        double cosalfa=Math.cos(alfa);

        // type 6 = CV_64FC1
        Mat rm = new Mat(3,3,6);

        rm.a(0, 0, new double[]{cosbeta * cosgamma});
        rm.a(0, 1, new double[]{sinalfa * sinbeta * cosgamma + cosalfa * singamma});
        rm.a(0, 2, new double[]{-cosalfa * sinbeta * cosgamma + sinalfa * singamma});
        rm.a(1, 0, new double[]{-cosbeta * singamma});
        rm.a(1, 1, new double[]{-sinalfa * sinbeta * singamma + cosalfa * cosgamma});
        rm.a(1, 2, new double[]{cosalfa * sinbeta * singamma + sinalfa * cosgamma});
        rm.a(2,0,new double[]{sinbeta});
        rm.a(2,1,new double[]{-sinalfa*cosbeta});
        rm.a(2,2,new double[]{cosalfa*cosbeta});

        return rm;
    }

}
