package ro.talderio.documentecontabile;

// Tipul campului MainActivity.scanBTSPP, pe care nu il foloseste nimic: clasa nu are nimic.
public class ScannerBTSPPUtils {
}
