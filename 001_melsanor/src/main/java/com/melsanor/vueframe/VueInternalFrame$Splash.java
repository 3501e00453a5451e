package com.melsanor.vueframe;
