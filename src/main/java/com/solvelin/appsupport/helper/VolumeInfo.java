/*
 * Holds one storage volume's path, optional primary flag and state, and whether it is a non-system
 * drive.
 */
package com.solvelin.appsupport.helper;

public class VolumeInfo {

    public String path;
    public String state;
    public Boolean primary;
    public boolean isNonSystemDrive;

    public VolumeInfo(String path, boolean isNonSystemDrive)
    {
        // This constructor leaves primary and state null, so readers of those Boolean and String
        // fields must handle null.
        this(path, null, null, isNonSystemDrive);
    }
    public VolumeInfo(String path, Boolean primary, String state, boolean isNonSystemDrive)
    {
        this.path = path;
        this.primary = primary;
        this.state = state;
        this.isNonSystemDrive = isNonSystemDrive;
    }

    @Override
    public boolean equals(Object o)
    {
        // A String argument matches when it equals the path; any other object falls back to Object
        // identity.
        if (o instanceof String)
            return path.equals(o);
        return super.equals(o);
    }

}
