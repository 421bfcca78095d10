/*
 * Picks a delegate sampler from configuration when constructed, and rebuilds it when the type or
 * percent key changes. A type of "percent" gives a PercentageBasedSampler, and any other type
 * gives an AlwaysSampler. isSampled only forwards to whichever delegate is current.
 */
package kd.bos.trace.sampler;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Sampler;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.SystemProperties;

/**
 * 可配置参数的抽样类,可以通过配置参数trace.sampler.type指定trace的采样方式:percent为按比例随机采样,其他值为全部采样.<br>
 * 为percent时可以通过参数trace.sampler.percent指定采样比例(取值: 0~100).<br>如:50则为随机采样50%.<br>
 *<li>初始化时读取配置,并监控配置变化.
 *<br>
 */
public class ConfiguredSampler implements Sampler {

    private static final String TYPE_KEY = "trace.sampler.type";
    private static final String PERCENT_KEY = "trace.sampler.percent";

    private Sampler sampler;
    private SamplerProperties sampleProp = new SamplerProperties();

    /**
     * Stays -1 until a percent sampler is built; after that it holds the clamped percent in
     * effect.
     */
    private int currentPercent = -1;//当前百分比类型的配比度

    public ConfiguredSampler() {
        initSampler();
        initListener();
    }

    private void initListener() {
        ConfigurationUtil.observeChange(TYPE_KEY, new ConfigurationChangeListener() {
            public void onChange( Object oldValue, Object newValue) {
                initSampler();
            }
        });

        ConfigurationUtil.observeChange(PERCENT_KEY, new ConfigurationChangeListener() {
            public void onChange( Object oldValue, Object newValue) {
                  ConfiguredSampler.this.percentChanged((String)newValue);
            }
        });
    }

    /**
     * 百分比配置改变
     * 检查是否真正变化,
     * 是否导致了sampler变化
     * @param percent
     */
    protected void percentChanged(String percent) {
    	if(null == percent){
    		return;
    	}
        // Percent changes are ignored while the always sampler is active, and a non-numeric value
        // is silently dropped.
        if (sampler instanceof PercentageBasedSampler) {
            try {
                if (currentPercent != Integer.parseInt(percent.trim())) {
                    // Rebuilds from ConfigurationUtil rather than from the passed string, and only
                    // when the number actually differs.
                    initPercentSampler();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * 初始化采样器:percent类型按百分比采样,否则全部采样
     */
    private void initSampler() {
        // The type is read through SystemProperties.getWithEnv, while the percent is read through
        // ConfigurationUtil with a default of 100.
        String type = SystemProperties.getWithEnv(TYPE_KEY);
        if ("percent".equals(type)) {
            initPercentSampler();
        }
        else {
            sampler = new AlwaysSampler();
        }
    }

    private void initPercentSampler() {
        currentPercent = ConfigurationUtil.getInteger(PERCENT_KEY, 100, true);
        // Clamped to 0-100: a configured 150 becomes 100, giving percentage 1.0, and 37 gives
        // 0.37.
        if (currentPercent > 100) {
            currentPercent = 100;
        }
        else if (currentPercent < 0) {
            currentPercent = 0;
        }
        sampleProp.setPercentage(1.0f * currentPercent / 100);
        // The same SamplerProperties object is updated and passed to each new sampler.
        sampler = new PercentageBasedSampler(sampleProp);
    }

    public boolean isSampled(InnerSpan span) {
        return sampler.isSampled(span);
    }

}
