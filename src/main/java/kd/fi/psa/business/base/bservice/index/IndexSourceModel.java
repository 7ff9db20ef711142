package kd.fi.psa.business.base.bservice.index;

import java.util.List;

import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.bservice.system.Measure;

/**
 * 指标取数的模型：其维度与度量
 */
public interface IndexSourceModel {

    List<Dimension> getDimensions();

    List<Measure> getMeasures();
}
