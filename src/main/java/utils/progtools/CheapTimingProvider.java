package utils.progtools;

/** Supplies the timestamp CheapTimingPrintStream puts in front of each line. */
public interface CheapTimingProvider {
	long getCheapTime();
}
