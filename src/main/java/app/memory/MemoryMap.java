/*
 * Sends byte, word and dword accesses at a linear address to the first registered MemoryRegion
 * that contains it, scanning a fixed table of 16 slots in slot order. Regions are added with
 * mapRegion and never removed. An access that no region claims is dropped on write, and on read it
 * returns -1, which has all bits set at each width.
 */
package app.memory;

public final class MemoryMap {

    private final MemoryRegion[] regions;

    public MemoryMap(){
        // Sixteen slots cap the number of regions; this loop only sets the nulls that a new array
        // already holds.
        regions = new MemoryRegion[16];
        for(int i=0; i<regions.length; ++i){
            regions[i] = null;
        }
    }

    //unmapped accesses below 1MB are logged
    public final void writeByte(final long address, final byte value){
        // The region is chosen by the starting address alone, so a word or dword that runs past
        // its end is left to that region.
        final MemoryRegion region = regionAt(address);

        if(region != null){
            region.writeByte(address, value);
            return;
        }

        // Unmapped addresses from 0x00100000 upward are dropped without printing.
        if(address < 1048576L){
            System.out.println(String.format("MemoryMap#write(0x%08x,0x%02x)", address, value));
        }
    }

    public final void writeWord(final long address, final short value){
        final MemoryRegion region = regionAt(address);

        if(region != null){
            region.writeWord(address, value);
            return;
        }

        if(address < 1048576L){
            System.out.println(String.format("MemoryMap#write_le16(0x%08x,0x%04x)", address, value));
        }
    }

    public final void writeDword(final long address, final int value){
        final MemoryRegion region = regionAt(address);

        if(region != null){
            region.writeDword(address, value);
            return;
        }

        if(address < 1048576L){
            System.out.println(String.format("MemoryMap#write_le32(0x%08x,0x%08x)", address, value));
        }
    }

    public final byte readByte(final long address){
        final MemoryRegion region = regionAt(address);

        if(region != null){
            return region.readByte(address);
        }

        if(address < 1048576L){
            System.out.println(String.format("MemoryMap#read(0x%08x)=0xFF", address));
        }

        // A byte of -1 is 0xFF, the value that the log line above reports.
        return -1;
    }

    public final short readWord(final long address){
        final MemoryRegion region = regionAt(address);

        if(region != null){
            return region.readWord(address);
        }

        if(address < 1048576L){
            System.out.println(String.format("MemoryMap#read_le16(0x%08x)=0xFFFF", address));
        }

        return -1;
    }

    public final int readDword(final long address){
        final MemoryRegion region = regionAt(address);

        if(region != null){
            return region.readDword(address);
        }

        if(address < 1048576L){
            System.out.println(String.format("MemoryMap#read_le32(0x%08x)=0xFFFFFFFF", address));
        }

        return -1;
    }

    public final MemoryRegion regionAt(final long address){
        for(int i=0; i<regions.length; ++i){
            // If regions overlap, the earliest-mapped one wins, since mapRegion fills slots in
            // order and none is ever freed.
            if(regions[i] != null && regions[i].contains(address)){
                return regions[i];
            }
        }

        return null;
    }

    /**
     * Returns the slot index used, or -1 once all 16 slots are taken; mapping the same region
     * twice takes two slots, and mapping null leaves the slot free.
     */
    public final int mapRegion(MemoryRegion region){
        for(int i=0; i<regions.length; ++i){
            if(regions[i] == null){
                regions[i] = region;
                return i;
            }
        }

        System.err.println("MemoryMap#map() failed.\n");

        return -1;
    }
}
