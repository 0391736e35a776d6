package app.memory;

/**
 * Geometry fields are public and stay zero until open fills them; in DiskImageFile the count
 * arguments are byte lengths.
 */
public abstract class DiskImage {
    public int sectorsPerTrack;
    public int sectorsPerCylinder;
    public int cylinders;
    public int sectorSize;
    public int heads;

    /**
     * Seek file to given sector.
     *
     * @param sector sector to seek to
     * @return successful seek.
     */
    public abstract boolean seek(final long sector);

    public abstract boolean writeSectors(final long sector, final byte[] buffer, final int count);
    public abstract boolean open(final String name, final String mode);
    public abstract boolean readSectors(final long sector, final byte[] buffer, final int count);
}
