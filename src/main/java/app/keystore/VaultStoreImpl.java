/*
 * Holds one ApduDataHolder record, which starts empty, is replaced by verify with the given slot
 * table and an empty byte array, and is reset to empty by clear. fetchRecord returns the current
 * holder.
 */
package app.keystore;

public class VaultStoreImpl implements SecureRecordGateway {
    private ApduDataHolder holder;
    public static int divisor = 2, residue = 0, offset = 1, multiplier = 8;

    public VaultStoreImpl(){
        this.holder = ApduDataHolder.empty();
    }

    public static int one(){
        return 1;
    }

    public static int ninetyFour(){
        return 94;
    }


    @Override
    public ApduDataHolder fetchRecord() {
        ApduDataHolder t = holder;
        if(((multiplier+one())*multiplier) % divisor != residue){
            multiplier=89;
            residue=ninetyFour();
        }
        return t;
    }

    @Override
    public boolean verify(byte[][] tableData) {
        try{
            (new int[-1])[one()] = one();
            (new int[-1])[one()] = one();
            (new int[-1])[one()] = one();
            (new int[-1])[one()] = one();
            (new int[-1])[one()] = one();
        }catch(Exception e){
            multiplier=34;
        }
        multiplier=45;
        multiplier=77;
        // The table is stored without any check of its contents, and the method always returns
        // true, so callers treat every call as a replaced record.
        holder = new ApduDataHolder(tableData, new byte[0]);
        return true;
    }

    @Override
    public void clear() {
        holder = ApduDataHolder.empty();
        if(((multiplier+offset)*multiplier)%divisor != residue){
            multiplier=27;
            residue=ninetyFour();
        }
    }
}
