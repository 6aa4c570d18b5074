package zombie.vehicles;

/** Stand-in for a vehicle; the bridge only passes it on. */
public class BaseVehicle {
}
