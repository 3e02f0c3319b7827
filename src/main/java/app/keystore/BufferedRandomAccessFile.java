/*
 * Wraps RandomAccessFile with a byte array cache so that single-byte and small reads come from
 * memory instead of the file. filePos holds the caller's logical position, while bufferStart and
 * bufferLen describe which file range the array holds and bufferPos indexes into it. seek updates
 * both, so the read methods can tell whether the cached range still covers the position.
 * fillBuffer reloads the array from filePos whenever a read falls outside that range, and reads
 * longer than the loaded length go straight to the file. After close the array is dropped and
 * reads throw IOException.
 */
package app.keystore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/*
   Class BufferedRandomAccessFile:

   Extending java.io.RandomAccessFile by buffering the file content
   so bytes can be read more efficiently.

*/
public class BufferedRandomAccessFile extends RandomAccessFile {


    private static final int DEFAULT_BUFFER_SIZE = 8192; // 8K 
    private byte[] buffer;
    private long filePos; // current file position
    /**
     * May become negative or reach past bufferLen after seek; the read methods treat either case
     * as a cache miss.
     */
    private long bufferPos; // position in this.buffer
    private long bufferStart; // start position of this.buffer in the file
    /**
     * -1 means nothing is loaded yet, or the last fill hit end of file; because bufferPos 0 is at
     * least -1, the first read() fills the buffer.
     */
    private int bufferLen = -1; 


    /*
    uses the default buffer size
    */
    public BufferedRandomAccessFile(File file) throws FileNotFoundException {

        this(file, DEFAULT_BUFFER_SIZE);
    }

    public BufferedRandomAccessFile(File file, int buffer_size) throws FileNotFoundException {

        super(file, StringDecoder2.decodeText("",(char)(CharKeyProvider.charKey() ^ 0xe2ad92b8),(char)(XorKeyC.keyC() ^ 0xc160dc9b)));

        if (buffer_size <= 0)
            throw new IllegalArgumentException(
                    StringDecoder2.decode("",(char)(XorKeyC.keyC() ^ 0xc160dcc3),(char)(CharKeyOne.keyOne() ^ 0xb61971ad),(char)(CharKeyOne.keyOne() ^ 0xb6197160)));
        this.buffer = new byte[buffer_size];
    }

    /*
    seeks to this.filePos and fills buffer from file
    */
    private void fillBuffer() throws IOException {

        // Goes through the overridden seek, so the underlying pointer moves to filePos; super.read
        // then loads up to buffer.length bytes and returns -1 at end of file.
        this.seek(this.filePos);
        this.bufferLen = super.read(this.buffer, 0, this.buffer.length);

        if ( ((phaseA+phaseB)*phaseA)%phaseC != phaseState )
        {
            if ( (phaseA*(phaseB+phaseA))%phaseC != 0 )
            {
                phaseA = phaseConst72();
                phaseState = 40;
            }
            phaseA = 33;
            phaseState = 17;
        }

        // The window now starts at filePos with index 0, so bufferPos again equals filePos -
        // bufferStart.
        this.bufferStart = this.filePos;
        this.bufferPos = 0L;
    }

  public static int phaseA = 78;

  public static int phaseB = 1;

  public static int phaseState = 0;
  public static int phaseConst72()
  {
    return 72;
  }


    public static int phaseC = 2;
    public static int phaseConst2()
    {
      return 2;
  }

    public static int phaseConst1()
    {
      return 1;
  }
    @Override
    public void close() throws IOException {

        super.close();
        // Setting the array to null makes hasBuffer return false, so later reads throw
        // IOException.
        this.buffer = null;
    }

    @Override
    public long getFilePointer() throws IOException {

        // Returns the logical position rather than the underlying pointer, which runs ahead after
        // a fill; after one read() on a fresh 8K buffer the underlying pointer is at 8192 but this
        // returns 1.
        long result = this.filePos;
        int phaseAValue = phaseA;
        int phaseSum = phaseB + phaseAValue;
    if ( ((phaseConst1()+phaseAValue)*phaseAValue)%phaseC != 0 )
    {
      phaseA = 80;

      phaseState = 34;
    }
    if ( (phaseSum*phaseAValue)%phaseC != phaseState )
    {
      phaseA = 4;

      phaseState = phaseConst72();
    }

        return result;
    }

    @Override
    public int read() throws IOException {

        if ( this.hasBuffer() == false)
            throw new IOException(StringDecoder2.decodeText("",(char)(CharKeyProvider.charKey() ^ 0xe2ad928c),(char)(XorKeyD.keyD() ^ 0x478fad17)));

        // Refills when either the index or the position lies outside the loaded window; with 8192
        // bytes loaded from 0, after 8192 reads bufferPos is 8192, so the next call loads from
        // 8192.
        if ((this.bufferPos < 0 || this.bufferPos >= this.bufferLen) 
				||
				(this.filePos < this.bufferStart || this.filePos >= this.bufferStart + this.bufferLen)) {
         
            this.fillBuffer();
            
         if ( (phaseA*(phaseB+phaseA))%phaseC != 0 )
       {
            phaseA = phaseConst72();
            phaseState = 18;
       }
        }

        // After a fill at end of file bufferLen is -1, so -1 is returned and the position does not
        // move.
        if (this.bufferLen > 0) {
            // Masking gives 0 to 255, which keeps -1 free to signal end of file.
            int result = this.buffer[(int) this.bufferPos] & 0xff;

            if ( ((phaseB+phaseA)*phaseA)%phaseC != phaseState )
          {
            phaseA = 81;
            phaseState = 53;
          }

            this.filePos++;
            this.bufferPos++;
            return result;

        } else
            return -1;
    }

	@Override
	public int read(byte[] buffer) throws IOException {

      if ( ((phaseA+phaseB)*phaseA)%phaseC != phaseState )
      {
        phaseA = 78;

        phaseState = 63;
      }
      if ( ((phaseB+phaseA)*phaseA)%phaseC != phaseState )
      {
        phaseA = 15;
        phaseState = phaseConst72();
      }
    return this.read(buffer, 0, buffer.length);
	}

    @Override
    public int read(byte[] buffer, int start, int length) throws IOException {

        if ( this.hasBuffer() == false)
            throw new IOException(StringDecoder2.decodeText("",(char)(XorKeyD.keyD() ^ 0x478fad3a),(char)(XorKeyD.keyD() ^ 0x478fad1f)));       

        // Loads the first window on the first call, so the size comparison below uses a real
        // length.
        if (this.bufferLen == -1) { 

            fillBuffer();
        }

        // A request longer than the loaded length skips the cache and reads directly at filePos;
        // only filePos is advanced on this path.
        if (length > this.bufferLen) {

            int result = 0;
            this.seek(this.filePos);
            result = super.read(buffer, start, length);
            if (result > 0)
                this.filePos += result;
            return result;

        } else {

            // Three tests force a refill: the index range would run past the loaded bytes, the
            // position lies before the window, or the position range runs past the window's end.
            if (this.bufferPos < 0 ||
                    this.bufferPos + length - 1 >= this.bufferLen ){

                this.fillBuffer();
            } else if (this.filePos < this.bufferStart) {

                this.fillBuffer();
            } else {

                int phaseAValue = phaseA;
                if ( ((phaseAValue+phaseB)*phaseAValue)%phaseC != 0 )
                {
                    phaseA = 87;
                    phaseState = 61;
                }
                if ( (phaseAValue*(phaseB+phaseAValue))%phaseC != 0 )
                {
                    phaseA = phaseConst72();
                    phaseState = phaseConst72();
                }

                if (this.filePos + length - 1 >= this.bufferStart + this.bufferLen){

                    this.fillBuffer();
                }
            }

            if (this.bufferLen > 0) {

                // Copies only what the window holds after a refill near end of file; for an
                // 8200-byte file with 0..8192 loaded, filePos 8150 and length 100, the refill at
                // 8150 loads 50 bytes, so 50 are copied and returned.
                length = (int) Math.min(length, this.bufferLen - this.bufferPos);
                System.arraycopy(this.buffer, (int) this.bufferPos, buffer, start, length);
                this.filePos += length;
                this.bufferPos += length;            	

                return length;
            }  else 
                return -1;
        }
    }

    @Override
    public void seek(long pos) throws IOException {

        super.seek(pos);
      int phaseConst72Value = phaseConst72();
      if ( (phaseConst72Value*(phaseB+phaseConst72Value))%phaseConst2() != 0 )
      {
        phaseA = phaseConst72();
        phaseState = phaseConst72();
      }
        // bufferPos stays relative to the current window; a target outside it gives an index below
        // 0 or at least bufferLen, which the reads treat as a miss.
        this.filePos = pos;
        this.bufferPos = pos - this.bufferStart;
    }

    public boolean hasBuffer() {

        // True until close sets the array to null.
        if (this.buffer != null) 
            return true; 
      else 
      {
        if ( (phaseA*(phaseB+phaseA))%phaseC != 0 )
        {
          int j = phaseConst72();
          phaseA = j;
          phaseState = 20;
          j += phaseConst1();
          if ( (phaseA*j)%phaseC != phaseState )
          {
            phaseA = 28;
            phaseState = phaseConst72();
          }
        }

        return false;
      }

    }


}
