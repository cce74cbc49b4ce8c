package vg.lib.layout.hierarchical.step2.data;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

/*
 *  Data storage class for the results of a Crossing Reduction operation
 *  Fields included:
 *  - vertexInfo: ids, order, weight
 *  - numberOfCrosses
 *  - other fields used by computing logic
 */

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class CrossingReductionOperationResult {
    public final int numberOfVertices;                // total number of vertices:  vi, where 0<= i < numberOfVertices

    public final UUID[]   vertexIndexToId;                    // vi -> vertexId: each vertex index corresponds to  vertex  Id
    public final int[]    vertexIndexToOrder; // vi -> order: each vertex index corresponds to its order within its layer

    public final int numberOfCrosses;   // total number of crosses

    public final int[] vertexIndexToWeight;    // vi  -> vertex weight: weight of the vertex
    public final int[][] weightToVertexIndices; // wi -> Set<vertexIndex> : mapping of weight to vertexInfo indices


    public final int[] edgeIndexToType;               // ei -> edge type


    public final long numberOfCrossesBefore;          // Total number of crosses before crossing reduction operation
    public final long[] layerToNumberOfCrossesFromTopToBottomBefore;                   // layerToNumberOfCrossesFromTopToBottomBefore[layer] is the number of crosses between layer top and layer bottom, counted from top to bottom
    public final long[] layerToNumberOfCrossesFromBottomToTopBefore;                 // layerToNumberOfCrossesFromBottomToTopBefore[layer] is the number of crosses between layer top and layer bottom, counted from bottom to top
    public final long[] layerToNumberOfChainCrossesWithTopTrapsBefore;     // layerToNumberOfChainCrossesWithTopTrapsBefore[layer] is the number of crosses of chains with top traps
    public final long[] layerToNumberOfChainCrossesWithBottomTrapsBefore;      // layerToNumberOfChainCrossesWithBottomTrapsBefore[layer] is the number of crosses of chains with bottom traps
    public final long[] layerToNumberOfNeighborhoodAnomaliesBefore;             // layerToNumberOfNeighborhoodAnomaliesBefore[layer] is the number of anomalies between  layer top and layer bottom

    //### Generic cycle handling   ######################################################

    public final int[] cycleVertexIndexToParentVertexIndex; // cycleVertexIndexToParentVertexIndex[cycleVertexIndex]

    //### Chain related fields    ######################################################

    public final int[] chainIndexToStartVertexIndex;                                         // startVertexIndex for chainIndex
    public final int[] chainIndexToFinishVertexIndex;                                       // finishVertexIndex for chainIndex
    public final long[][]  layerToChainIndicesWithVertexIndices;              // per layer: chain indices with vertex indices

    //### Trap related fields    ######################################################

    public final int[][][] layerToTopTrapGroupsWithVertexIndices;    // layerToTopTrapGroupsWithVertexIndices[layerIndex][group][vertex]
    public final int[][][] layerToBottomTrapGroupsWithVertexIndices; // layerToBottomTrapGroupsWithVertexIndices[layerIndex][group][vertex]

    public final int[][]   layerToTopTrapVertexIndices;              // layerToTopTrapVertexIndices[layerIndex]

    public final int[][]   layerToBottomTrapVertexIndices;           // layerToBottomTrapVertexIndices[layerIndex]

}
