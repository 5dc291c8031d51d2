package util;

/**
 * What Commands.init measured of the CPU.
 */
public final class MachineSpecs {

    public boolean hasArmV6;
    public boolean hasArmV7;
    public boolean hasMips;
    public float bogoMIPS;
    public int processors;
    public float frequency;
}
