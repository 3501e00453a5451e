package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

/**
 * An interface providing geometry-based access to curves.
 */
public interface Evaluator
{
    /**
     * @return minimum parameter of the curve.
     * @throws GeomException if the curve evaluation record is bad
            or the evaluator has not yet been defined.
     * @throws IllegalStateException if the curve is not closed.
     */
    double getMinParameter() throws GeomException, IllegalStateException;

    /**
     * @return maximum parameter of the curve.
     * @throws GeomException if the curve evaluation record is bad
            or the evaluator has not yet been defined.
     * @throws IllegalStateException if the curve is not closed.
     */
    double getMaxParameter() throws GeomException, IllegalStateException;

    /**
     * Evaluates this geometry at a parameter.
     * @return the location for the parameter.
     * @param parameter the parameter at which to evaluate this geometry.
     * @throws GeomException if the geometry is bad or the evaluator
            is not yet defined.
     */
    PAN_CtlPoint evaluatePoint(PAN_CtlPoint parameter) throws GeomException, IllegalStateException;

    /**
     * Evaluates this geometry at a parameter.
     * @return matrix data for the parameter.
     * @param parameter the parameter at which to evaluate this geometry.
     * @throws GeomException if the geometry is bad or the evaluator is
            not yet defined.
     */
    double[][] evaluateMatrix(double[][] parameter) throws GeomException, IllegalStateException;

    /**
     * Evaluates this geometry.
     * @param source the source parameter.
     * @return the range evaluated.
     * @throws GeomException if the geometry is bad or the evaluator
     *        is not yet defined.
     */
    PAN_CtlOrientedRange evaluateRange(PAN_CtlOrientedRange source) throws GeomException, IllegalStateException;

    /**
     * @param type the type of point to be returned.
     * @param sink the sink for point data.
     * @return the corresponding point.
     * @throws IllegalStateException if the curve is not closed.
     */
    PAN_CtlPoint getFirstPoint(int type, PAN_CtlPoint sink) throws IllegalStateException;

    /**
     * @param type the type of point to be returned.
     * @param sink the sink for point data.
     * @return the corresponding point.
     * @throws IllegalStateException if the curve is not closed.
     */
    PAN_CtlPoint getSecondPoint(int type, PAN_CtlPoint sink) throws IllegalStateException;

    /**
     * @param type the type of point to be returned.
     * @param sink the sink for point data.
     * @return the corresponding point.
     * @throws IllegalStateException if the curve is not closed.
     */
    PAN_CtlPoint getThirdPoint(int type, PAN_CtlPoint sink) throws IllegalStateException;

    /**
     * @param type the type of point to be returned.
     * @param sink the sink for point data.
     * @return the corresponding point.
     * @throws IllegalStateException if the curve is not closed.
     */
    PAN_CtlPoint getFourthPoint(int type, PAN_CtlPoint sink) throws IllegalStateException;

    /**
     * @param type type.
     * @param indx index.
     * @return value.
     * @throws IllegalStateException if the curve is not closed.
     */
    double evaluateAt(int type, int indx) throws IllegalStateException;

    /**
     * Reads the evaluation record for this entity.
     * @param input the input stream.
     * @return true if and only if the evaluation succeeds.
     */
    boolean readEvaluator(ConvertedInputStream input);
    
    /**
     * @return true if the evaluator is degenerate.
     */
    boolean isDegenerate();
}
