package com.garmin.monkeybrains.resourcecompiler;

import com.garmin.connectiq.common.devices.Device;

/**
 * Maps pixel coordinates and sizes of a width x height image into the frame rotated for the device
 * orientation. Any other orientation passes through unchanged.
 */
public class OrientationConversion {

	private static final int X = 0, Y = 1;

	private final Device.Orientation mOrientation;
	private final int mWidth;
	private final int mHeight;

	public OrientationConversion(Device.Orientation aOrientation, int aWidth, int aHeight) {
		mOrientation = aOrientation;
		mWidth = aWidth;
		mHeight = aHeight;
	}

	/*
	 * Convert the pCoordinate parameter using the object's orientation. The pCoordinate parameter length
	 * must be 2. The x,y coordinate is converted and the result is in the pDestination parameter.
	 */
	public void convert(int[] pCoordinate, int[] pDestination) {

		switch (mOrientation) {
		// With width 4, (0,0) maps to (0,3) and (3,1) maps to (1,0).
		case GFX_ORNTN_90:
			pDestination[X] = pCoordinate[Y];
			pDestination[Y] = mWidth - 1 - pCoordinate[X];
			break;
		case GFX_ORNTN_180:
			pDestination[X] = mWidth - 1 - pCoordinate[X];
			pDestination[Y] = mHeight - 1 - pCoordinate[Y];
			break;
		case GFX_ORNTN_270:
			pDestination[X] = mHeight - 1 - pCoordinate[Y];
			pDestination[Y] = pCoordinate[X];
			break;
		default:
			pDestination[X] = pCoordinate[X];
			pDestination[Y] = pCoordinate[Y];
		}
	}

	/*
	 * Convert the pDimensions parameter using the object's orientation. The pDimensions parameter length
	 * must be 2. The dimension is converted and the result is in the pDestination parameter.
	 */
	public void dimensions(int[] pDimensions, int[] pDestination) {

		// 90 and 270 swap width and height, so the sizes match the coordinate ranges convert
		// produces.
		switch (mOrientation) {
		case GFX_ORNTN_90:
		case GFX_ORNTN_270:
			pDestination[X] = pDimensions[Y];
			pDestination[Y] = pDimensions[X];
			break;
		default:
			pDestination[X] = pDimensions[X];
			pDestination[Y] = pDimensions[Y];
		}

	}

}
