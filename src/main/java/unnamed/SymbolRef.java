package unnamed;

/**
 * Holds a name with start and end positions, both zero until assigned.
 */
final class SymbolRef {
    public int start;
    public int end;
    public String name;


    public SymbolRef(String name) {
        this.name = name;
    }


}
