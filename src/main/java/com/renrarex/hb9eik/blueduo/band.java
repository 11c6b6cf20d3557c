package com.renrarex.hb9eik.blueduo;

/**
 * An amateur band: its range, the frequency to tune on entering it, and the NR, NB, AN, squelch
 * and mode it had when it was last left. Mode numbers are the app's: 1 AM, 2 LSB, 3 USB, 4 CW+,
 * 5 FM and 6 CW-.
 */
public class band {
    private int start, end, freq, mod;
    private int nr, nb, an, sq;
    private String name;

    band(int start, int end, int freq, int mod, String name) {
        this.start = start;
        this.end = end;
        this.freq = freq;
        this.mod = mod;
        this.name = name;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getName() {
        return name;
    }

    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public int getMod() {
        return mod;
    }

    public void setMod(int mod) {
        this.mod = mod;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public int getNb() {
        return nb;
    }

    public void setNb(int nb) {
        this.nb = nb;
    }

    public int getAn() {
        return an;
    }

    public void setAn(int an) {
        this.an = an;
    }

    public int getSq() {
        return sq;
    }

    public void setSq(int sq) {
        this.sq = sq;
    }
}
