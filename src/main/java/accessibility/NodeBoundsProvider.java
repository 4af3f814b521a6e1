package accessibility;

import ge.devtool.app.devicehierarchy.UiBounds;

/**
 * Both lookups take the same layer number to describe one node.
 */
public interface NodeBoundsProvider {
    int depthOf(int layerNum);

    UiBounds boundsAt(int layerNum);
}
