/*
 * Declares an empty package-private class that has no declared members.
 */
package com.melsanor.geom3d.mesh;

class AccessToken
{

}
