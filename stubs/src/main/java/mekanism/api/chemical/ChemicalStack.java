// Stand-in (stubs/): Mekanism's chemical stack, reduced to a chemical name and an amount.
package mekanism.api.chemical;

public record ChemicalStack(String chemical, long amount) {
    public ChemicalStack copy() {
        return new ChemicalStack(chemical, amount);
    }
}
